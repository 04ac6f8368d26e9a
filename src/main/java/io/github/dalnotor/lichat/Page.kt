package io.github.dalnotor.lichat

/**
 * The screen being shown. Chat and Info carry the conversation's id.
 */
sealed class Page {
	data object List : Page()
	data object New : Page()
	data object Settings : Page()

	/** Ein Gespräch, nach seiner Kennung. */
	data class Chat(val cid: String) : Page()

	/** Die Infoseite eines Gesprächs. */
	data class Info(val cid: String) : Page()
}
