package io.github.dalnotor.lichat.core

import kotlin.math.abs
import kotlin.math.pow

/** Deutsche Rechen-Auswertung. Wirft IllegalArgumentException bei Unsinn. */
internal class CalcParser(text: String) {
    /**
     * Only plain spaces are removed, so a tab left in the text makes the check below fail.
     */
    val tokens = TOKEN.findAll(text.replace(" ", ""))
        .map { it.value }
        .toList()
        .also {
            // Any character outside TOKEN breaks the equality, e.g. "1.2.3" tokenizes to "1.2" and
            // "3".
            require(it.joinToString("") == text.replace(" ", "")) { "unbekannte Zeichen" }
        }
    var at = 0
    /** Where the right operand of the latest + or - begins. */
    var operand = -1
    fun peek(): String? = tokens.getOrNull(at)
    fun take(): String = tokens[at++]

    // a + b % vor weiterem + oder - oder am Ende: b Prozent von a
    fun expression(): Double {
        var v = term()
        while (peek() == "+" || peek() == "-") {
            val op = take()
            operand = at
            var right = term()
            if (peek() == "%") {
                take()
                // Percent of the running total: "200+10%" gives 200 + 10·200/100 = 220.
                right = right * v / 100.0
            }
            v = if (op == "+") v + right else v - right
        }
        return v
    }

    fun term(): Double {
        var v = power()
        while (peek() in setOf("*", "/", "×", "÷", ":")) {
            val op = take()
            val right = power()
            v = when (op) {
                "*", "×" -> v * right
                else -> {
                    require(right != 0.0) { "durch null" }
                    v / right
                }
            }
        }
        return v
    }

    fun power(): Double {
        // Unary minus binds tighter than ^, so "-2^2" is 4.
        val base = unary()
        return if (peek() == "^") {
            take()
            // The recursion makes ^ right-associative: 2^3^2 = 2^9 = 512.
            val exp = power()
            require(abs(exp) <= 64) { "zu groß" }
            base.pow(exp)
        } else {
            base
        }
    }

    fun unary(): Double = when (peek()) {
        "-" -> {
            take(); -unary()
        }

        "+" -> {
            take(); unary()
        }

        else -> atom()
    }

    fun atom(): Double {
        // Read before a bracket's own sums move operand on.
        val summand = at == operand
        val v = when {
            peek() == "(" -> {
                take()
                val inner = expression()
                require(peek() == ")") { "Klammer fehlt" }
                take()
                inner
            }

            peek()?.first()?.isDigit() == true -> take().replace(',', '.').toDouble()
            else -> throw IllegalArgumentException("Zahl fehlt")
        }
        // % nicht vor + oder -: Prozent des eigenen Werts. Am Ende nach + oder - nimmt es
        // expression als Prozent der Summe: "200+10%" ergibt 220.
        val next = tokens.getOrNull(at + 1)
        if (peek() == "%" && (if (next == null) !summand else next !in setOf("+", "-"))) {
            take()
            return v / 100.0
        }
        return v
    }
}
