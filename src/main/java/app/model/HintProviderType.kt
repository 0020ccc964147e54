package app.model

/** The Google Play services hint source a launcher serves. */
enum class HintProviderType {
    GoogleIdentity,
    GoogleCredential
}
