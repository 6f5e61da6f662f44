/*
 * Callback delivering one chosen option as an int.
 */
package co.altaro.idinsights.app;

public interface OnExplicitAnswerListener {
    void onSingleValue(int option);
}
