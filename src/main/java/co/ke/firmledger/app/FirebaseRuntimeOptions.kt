/*
 * Names the private shared-preferences file and the keys under which Firebase options are cached
 * between launches.
 */
package co.ke.firmledger.app

object FirebaseRuntimeOptions {
    const val PREFS = "firmledger_firebase_runtime_options"
    const val API_KEY = "api_key"
    const val APP_ID = "app_id"
    const val SENDER_ID = "sender_id"
    const val PROJECT_ID = "project_id"
    const val STORAGE_BUCKET = "storage_bucket"
}
