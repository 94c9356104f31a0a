/*
 * Receives the outcome of a SaveDialog button press; onSaveConfirmed carries the trimmed name and
 * the dialog's title.
 */
package app.video.listener;

/**
 * Answers from SaveDialog. onSaveStarted/onSaveFinished are for the saving work the listener runs
 * itself; the dialog does not call them.
 */
public interface SaveListener {

    void onSaveCancelled();

    void onInvalidCharacters();

    void onEmptyName();

    void onSaveStarted();

    void onSaveFinished();

    void onSaveConfirmed(String name, String title);
}
