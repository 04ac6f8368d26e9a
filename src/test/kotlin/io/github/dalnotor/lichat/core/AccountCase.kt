package io.github.dalnotor.lichat.core

import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicInteger
import lichat.server.StubServer
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Accounts on the server stand-in, started once on a free port of this machine. */
@RunWith(RobolectricTestRunner::class)
abstract class AccountCase {
    @get:Rule val tmp = TemporaryFolder()

    companion object {
        val stub: StubServer by lazy { StubServer.start(0) }
        val url get() = "http://127.0.0.1:${stub.port()}"
        private val count = AtomicInteger()
    }

    fun key() = ByteArray(32).also { SecureRandom().nextBytes(it) }

    fun name(base: String) = base + count.incrementAndGet()

    fun user(base: String, invite: String = "") = Account.register(tmp.newFolder(), url, invite, name(base), key(), "", "")

    /** A second device of [acc], linked through the code as the setup screen does. */
    fun link(acc: Account): Account {
        val (first, code) = Account.linkOpen(url)
        val accept = Thread { acc.acceptLink(code) }.apply { start() }
        while (Account.linkState(first, code).optString("username").isEmpty()) Thread.sleep(50)
        val linked = Account.linkFinish(tmp.newFolder(), first, code, "Android", key())
        accept.join()
        return linked
    }

    /** Two new accounts and the chat between them, already taken by the second. */
    fun pair(): Triple<Account, Account, String> {
        val anna = user("anna")
        val bert = user("bert")
        val cid = anna.chatWith(bert.username)
        pump(bert)
        return Triple(anna, bert, cid)
    }

    /** Lets every account take what is queued for it, a few rounds so receipts come back too. */
    fun pump(vararg accounts: Account): List<News> = (1..3).flatMap { accounts.flatMap { it.fetch(0) } }
}
