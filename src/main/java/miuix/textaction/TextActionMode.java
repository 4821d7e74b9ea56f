/*
 * Handle that text actions use to finish or dismiss the surrounding action mode.
 */
package miuix.textaction;

public interface TextActionMode {
    void finish();

    void dismiss();
}
