/*
 * A recursive-descent parser: or handles ||, and handles &&, and unary handles !, parentheses and
 * numbers, which gives || the lowest precedence.
 */
package co.vellezo.offerwall.utils

/**
 * Evaluates an ad's targeting expression once its `{package}` tokens are numbers, e.g.
 * `1.0&&!(0.0||1.0)`: operators `!`, `&&`, `||` and parentheses, a number being true when not 0.
 * A logical operator gives 1.0 or 0.0; a malformed expression throws [IllegalArgumentException].
 */
object ExpressionUtils {

    fun evaluate(expression: String): Double {
        val parser = Parser(expression.filterNot { it.isWhitespace() })
        val value = parser.or()
        // Text left unparsed, as in 1.0)1, is an error.
        require(parser.pos == parser.text.length) { "Unexpected '${parser.text.drop(parser.pos)}'" }
        return value
    }

    private class Parser(val text: String) {
        var pos = 0

        fun or(): Double {
            var value = and()
            // The right operand is parsed before the test, so it is always consumed even when the
            // left side already decides the result.
            while (take("||")) value = bool(and() != 0.0 || value != 0.0)
            return value
        }

        fun and(): Double {
            var value = unary()
            while (take("&&")) value = bool(unary() != 0.0 && value != 0.0)
            return value
        }

        fun unary(): Double = when {
            take("!") -> bool(unary() == 0.0)
            // For 1.0&&!(0.0||1.0), the parenthesis gives 1.0, ! turns it into 0.0, and && yields
            // 0.0.
            take("(") -> or().also { require(take(")")) { "Missing ')'" } }
            else -> {
                val start = pos
                // Only digits and dots are read, so a sign or a value like 1.2.3 fails as a
                // number.
                while (pos < text.length && (text[pos].isDigit() || text[pos] == '.')) pos++
                text.substring(start, pos).toDoubleOrNull() ?: throw IllegalArgumentException("Number expected at $start")
            }
        }

        fun take(token: String) = text.startsWith(token, pos).also { if (it) pos += token.length }

        fun bool(value: Boolean) = if (value) 1.0 else 0.0
    }
}
