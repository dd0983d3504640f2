/*
 * Runs each scenario as console lines on a new server in the temporary folder. It then checks the
 * printed lines, the balances in the server's economy and the rows of the plugin's SQLite file.
 * start builds the server, optionally drops the Vault registration, loads and enables the plugin,
 * and then runs the lines, so config has to be written before start to take effect. Tests that
 * restart send "stop" first, which disables the old plugin before a new one opens the same data
 * folder. The update check reaches the https handler in the companion, which reads the shared
 * releases and gate.
 */
package net.sydaria.luckyLotto

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.StandInServer
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLStreamHandler
import java.sql.DriverManager
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

/**
 * Drives the plugin through the stand-in server: each start loads it in a class loader of its own,
 * as a server loads its jar, so a start begins with fresh plugin state.
 */
class LuckyLottoTest {
    @TempDir lateinit var folder: File
    /**
     * Collects every printed line in a list that asynchronous task threads can add to while the
     * test reads it.
     */
    private val out = CopyOnWriteArrayList<String>()
    private val data get() = File(folder, "plugins/LuckyLotto")
    /**
     * The test's own class path is handed to every load, so each start finds plugin.yml there and
     * loads its own copies of the plugin's classes.
     */
    private val classPath = System.getProperty("java.class.path").split(File.pathSeparator).map { File(it).toURI().toURL() }.toTypedArray()

    private fun start(vararg lines: String, economy: Boolean = true) = StandInServer(folder) { out += it }.apply {
        // Removes the economy registration before enable; the no-Vault test is set up this way.
        if (!economy) services.clear()
        enable(load(classPath))
        lines.forEach(::console)
    }

    /** Writes config.yml before a start, with the bundled values but those given. */
    private fun config(vararg lines: String) {
        // Keys are the text before the first colon, indent included, so a nested key must be given
        // with its indent. Each bundled line whose key matches is replaced whole, and a given key
        // that the bundled file lacks is dropped.
        val given = lines.associateBy { it.substringBefore(":") }
        File(data, "config.yml").apply { parentFile.mkdirs() }.writeText(
            javaClass.getResource("/config.yml")!!.readText().lines().joinToString("\n") { given[it.substringBefore(":")] ?: it })
    }

    /**
     * Opens the database for each query and returns column 1 of every row as a string, so sums and
     * joins come back as text such as 90.0.
     */
    private fun rows(sql: String) = DriverManager.getConnection("jdbc:sqlite:$data/luckylotto.db").use { c ->
        c.createStatement().executeQuery(sql).let { r -> generateSequence { if (r.next()) r.getString(1) else null }.toList() }
    }

    private fun StandInServer.balance(name: String) = economy.getBalance(player(name))

    /**
     * Polls every 10 ms for lines that asynchronous tasks print, and fails after 5 seconds.
     */
    private fun await(condition: () -> Boolean) = assertTimeoutPreemptively(Duration.ofSeconds(5)) { while (!condition()) Thread.sleep(10) }

    companion object {
        /** What the release list serves: null for no connection; it answers once the gate opens. */
        @Volatile var releases: String? = null
        /**
         * A count of zero means open, so connections pass at once until a test sets a latch of 1.
         */
        @Volatile var gate = CountDownLatch(0)

        /**
         * URL takes a stream handler factory only once per JVM, and a second call throws, so it is
         * set in the companion's init, which runs once.
         */
        init {
            URL.setURLStreamHandlerFactory { protocol -> if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(url: URL) = object : HttpURLConnection(url) {
                    // Blocks on the current gate, then fails as if offline while releases is null;
                    // otherwise each request gets status 200 and the releases text.
                    override fun connect() { gate.await(); if (releases == null) throw IOException("no connection") }
                    override fun getResponseCode() = 200
                    override fun getInputStream() = releases!!.byteInputStream()
                    override fun disconnect() {}
                    override fun usingProxy() = false
                }
            } }
        }
    }

    @Test
    fun `enable saves the resources and commands answer`() {
        val server = start("join Alice", "Alice: /luckylotto")
        listOf("config.yml", "lang/en_us.yml", "sounds.yml", "luckylotto.db").forEach { assertTrue(File(data, it).exists(), it) }
        assertTrue("[Alice] LuckyLotto v${server.plugins[0].description.version}" in out)
    }

    @Test
    fun `without a Vault economy the plugin disables itself`() {
        val server = start("join Alice", "Alice: /lotto info", economy = false)
        assertFalse(server.plugins[0].isEnabled)
        assertTrue("SEVERE: [LuckyLotto] Vault economy cannot be found! Disabling..." in out)
        assertEquals("[Alice] /lotto buy <amount|max> | info | stats", out.last())
    }

    @Test
    fun `buy takes the price of the tickets and records them`() {
        // Worked: 95 pays 30 for 3 tickets, leaving 65; max then buys 6 for 60, leaving 5. That
        // gives 9 tickets and 90 spent.
        val server = start("money Alice 95", "join Alice", "Alice: /lotto buy 3", "Alice: /lotto buy max")
        assertEquals(5.0, server.balance("Alice"))
        assertTrue("[Alice] You bought 6 tickets. Your balance: 5.00." in out)
        assertEquals(listOf("9|9|90.0"), rows("SELECT CurrentTickets || '|' || TicketsBought || '|' || MoneySpent FROM data"))
    }

    @Test
    fun `bad amounts and too little money change nothing`() {
        // The first four buys are invalid amounts and give four usages. Then 3 tickets cost 30
        // against 25, and max with a balance of 5 affords none, so two refusals.
        val server = start("money Alice 25", "join Alice", "Alice: /lotto buy 0", "Alice: /lotto buy -2", "Alice: /lotto buy x",
            "Alice: /lotto buy", "Alice: /lotto buy 3", "money Alice 5", "Alice: /lotto buy max")
        assertEquals(5.0, server.balance("Alice"))
        assertEquals(4, out.count { it == "[Alice] Usage: /lotto buy [amount|max], with an amount of at least 1." })
        assertEquals(2, out.count { it == "[Alice] You cannot afford that many tickets." })
        assertEquals(listOf("0.0"), rows("SELECT CurrentTickets + TicketsBought + MoneySpent FROM data"))
    }

    @Test
    fun `a purchase reaching the threshold is announced to everyone, and none when it is negative`() {
        // The second buy brings Alice to 19 tickets worth 190; the announced pot of 171 is the
        // same 90% share that turns 80 into 72 in the draw test.
        start("money Alice 500", "join Alice", "join Bob", "Alice: /lotto buy 9", "Alice: /lotto buy 10", "stop")
        assertEquals(listOf("[Alice]", "[Bob]"), out.filter { "The pot is now 171.00." in it }.map { it.substringBefore(" ") })
        out.clear()
        // This runs after the first start saved config.yml, so it overwrites the file with the
        // bundled values and a threshold of -1.
        config("announcement-threshold: -1")
        start("money Alice 500", "join Alice", "join Bob", "Alice: /lotto buy 20")
        assertTrue(out.none { "The pot" in it })
    }

    @Test
    fun `info and stats show the figures`() {
        start("money Alice 100", "money Bob 100", "join Alice", "join Bob", "Alice: /lotto buy 3", "Bob: /lotto buy 5",
            "Alice: /lotto info", "Alice: /lotto stats")
        assertTrue("[Alice] Your tickets: 3 worth 30.00. In the draw: 8 tickets worth 80.00. Ticket price: 10.00. Next draw in 60 minutes." in out)
        assertTrue("[Alice] Spent: 30.00. Won: 0.00. Tickets bought: 3. Tickets in this draw: 3 worth 30.00." in out)
    }

    @Test
    fun `the console gets only-players`() {
        start("/lotto info")
        assertEquals(listOf("Only players can use this command.", "/lotto buy <amount|max> | info | stats"), out.takeLast(2))
    }

    @Test
    fun `tab completion suggests subcommands and amounts`() {
        start("tab Alice /lotto ", "tab Alice /lottery", "tab Alice /lottery buy ", "tab Alice /lotto stats ")
        // The first printed line comes before the tab answers and is skipped. A trailing space
        // leaves an empty last word, so "/lotto " completes an empty first argument.
        assertEquals(listOf("[buy, info, stats]", "[buy, info, stats]", "[1, 2, 5, 10, 25, 50, 100, max]", "[]"), out.drop(1))
    }

    @Test
    fun `the draw pays the pot to a ticket holder and clears every ticket`() {
        // Both players spend all they have, 30 and 50, so after the draw only the winner has a
        // balance.
        val server = start("money Alice 30", "money Bob 50", "join Alice", "join Bob", "Alice: /lotto buy 3", "Bob: /lotto buy 5")
        // At 20 ticks a second, 60 * 1200 ticks is the 60 minutes that info reports.
        server.tick(60 * 1200)
        val winner = if (server.balance("Alice") > 0) "Alice" else "Bob"
        assertEquals(72.0, server.balance(winner))
        assertTrue(out.any { it.startsWith("[Bob] $winner won 72.00! 2 players bought 8 tickets worth 80.00; the winner held") })
        assertTrue("[$winner] sound UI_TOAST_CHALLENGE_COMPLETE 1.0 1.0" in out)
        assertEquals(listOf("0|0.0", "0|72.0"), rows("SELECT CurrentTickets || '|' || MoneyWon FROM data ORDER BY MoneyWon"))
        server.tick(60 * 1200)
        assertEquals(listOf("[Alice] No one joined the lottery this time.", "[Alice] sound BLOCK_NOTE_BLOCK_BASS 1.0 1.0",
            "[Bob] No one joined the lottery this time.", "[Bob] sound BLOCK_NOTE_BLOCK_BASS 1.0 1.0"), out.takeLast(4))
    }

    @Test
    fun `a join writes a stats row once and a rejoin keeps the totals`() {
        start("money Alice 20", "join Alice", "Alice: /lotto buy 2", "quit Alice", "join Alice")
        assertEquals(listOf("2|20.0"), rows("SELECT TicketsBought || '|' || MoneySpent FROM data"))
    }

    @Test
    fun `tickets survive a restart`() {
        start("money Alice 30", "money Bob 70", "join Alice", "join Bob", "Alice: /lotto buy 3", "Bob: /lotto buy 5", "stop")
        // A new server brings a new economy, so Bob's money is set again. His 2 tickets join the 8
        // read back from the database, making 10 worth 100 and a pot of 90.
        val server = start("money Bob 20", "join Alice", "join Bob", "Bob: /lotto buy 2", "Alice: /lotto info")
        assertTrue(out.last().startsWith("[Alice] Your tickets: 3 worth 30.00. In the draw: 10 tickets worth 100.00."))
        server.tick(60 * 1200)
        assertTrue(out.any { it.startsWith("[Alice] ") && " won 90.00! 2 players bought 10 tickets" in it })
    }

    @Test
    fun `messages follow the player's language, else the preferred one, which must exist`() {
        File(data, "lang").mkdirs()
        File(data, "lang/fr_fr.yml").writeText("luckylotto-info: \"LuckyLotto version {0}\"")
        // There is no de_de file, so Bob gets the preferred English text.
        val server = start("join Alice fr_fr", "join Bob de_de", "Alice: /luckylotto", "Bob: /luckylotto", "stop")
        val version = server.plugins[0].description.version
        assertEquals(listOf("[Alice] LuckyLotto version $version", "[Bob] LuckyLotto v$version"), out.filter { it.startsWith("[") })
        config("preferred-language: xx_xx")
        // The exception from enable reaches the test because the server's enable does not catch
        // it.
        assertThrows(IllegalArgumentException::class.java) { start("join Bob de_de", "Bob: /luckylotto") }
    }

    @Test
    fun `a sound missing from sounds_yml is an error`() {
        data.mkdirs()
        File(data, "sounds.yml").writeText("success:\n  sound: ENTITY_EXPERIENCE_ORB_PICKUP\n")
        // The JVM wraps an exception thrown during static initialisation as
        // ExceptionInInitializerError; its cause names the failure sound that the file leaves out.
        val error = assertThrows(ExceptionInInitializerError::class.java) { start("join Alice", "Alice: /lotto buy 0") }
        assertEquals("Cannot find the sound specified for failure in sounds.yml!", error.cause!!.message)
    }

    @Test
    fun `the update check tells operators of a newer release, off the main thread`() {
        // releases is null, so every check fails; ticking 72000 lets a later check run, and the
        // wait is for two failures in all.
        val server = start("join Alice op").apply { tick(72000) }
        await { out.count { it == "LuckyLotto could not check for updates: no connection." } == 2 }
        assertTrue(out.none { "new version" in it })
        // Listener has to come from the plugin's own class loader, which holds that start's copy,
        // so it is created and called by reflection.
        val listener = server.plugins[0].javaClass.classLoader.loadClass("net.sydaria.luckyLotto.Listener").getDeclaredConstructor().newInstance()
        val version = server.plugins[0].description.version
        releases = """[{"tag_name": "v$version"}, {"tag_name": "v0.9.0"}]"""
        assertEquals(false, listener.javaClass.getMethod("isUpdateAvailable").invoke(listener))
        releases = """[{"tag_name": "v9.9.9"}, {"tag_name": "v$version"}]"""
        gate = CountDownLatch(1)
        // The gate holds the connection, so the start must finish within 5 seconds while the check
        // waits. That shows the check runs off the main thread. The finally block opens the gate
        // even when the assertion fails.
        try { assertTimeoutPreemptively(Duration.ofSeconds(5)) { start("join Bob op", "Bob: /luckylotto") } } finally { gate.countDown() }
        await { "[Bob] A new version of LuckyLotto is available." in out }
    }
}
