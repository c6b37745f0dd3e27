/*
 * Declares a leveled logging contract with formatted message methods at several severities, e
 * overloads that also take a Throwable, a per-instance tag setter, a getter for the active level
 * and a source-position string.
 */
package com.cysavan.camerapi.core.log;

public interface ILogger {
    // Log functions
    void v(String formatString, Object... args);

    void d(String formatString, Object... args);

    void user(String formatString, Object... args);

    void i(String formatString, Object... args);

    void w(String formatString, Object... args);

    void error(String formatString, Object... args);

    void e(String formatString, Object... args);

    void e(Throwable e);

    void e(Throwable e, String formatString, Object... args);

    void s(String formatString, Object... args);

    void x(String formatString, Object... args);

    // Log line
    String getLogLine();

    // Setters
    void setTag(String tag);

    // Getter
    int currentLevel();
}
