/*
 * Shows a title-less name prompt and hands the outcome to a SaveListener. OK leads only to
 * confirm, which checks the trimmed name before passing it on together with the title given to the
 * constructor.
 */
package app.video.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import amazigh.lockscreen.zipper.R;

import app.video.listener.SaveListener;
import app.video.util.MusicRepository;

/**
 * Asks for the output file name. OK with an empty (trimmed) name calls onEmptyName, with a
 * character a file name cannot hold onInvalidCharacters (the dialog stays open), else
 * onSaveConfirmed(name, title) and the dialog closes. Cancel calls onSaveCancelled and closes.
 */
public class SaveDialog extends Dialog {

    private final SaveListener listener;
    private final String title;
    private final EditText nameInput;

    public SaveDialog(Context context, SaveListener listener, String defaultName, String title) {
        super(context);
        this.listener = listener;
        this.title = title;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_save_name);

        ((TextView) findViewById(R.id.tv_save_title)).setText(title);
        nameInput = findViewById(R.id.edt_save_name);
        nameInput.setText(defaultName);
        // Selecting the prefilled default lets the first keystroke replace it whole.
        nameInput.selectAll();

        findViewById(R.id.btn_save_ok).setOnClickListener(v -> confirm());
        findViewById(R.id.btn_save_cancel).setOnClickListener(v -> {
            // The listener is told before dismiss, while the dialog is still showing.
            listener.onSaveCancelled();
            dismiss();
        });
    }

    private void confirm() {
        // Trimming makes a name of only spaces count as empty, and the name passed on has no
        // leading or trailing spaces.
        String name = nameInput.getText().toString().trim();
        if (name.isEmpty()) {
            listener.onEmptyName();
        } else if (MusicRepository.hasInvalidChars(name)) {
            listener.onInvalidCharacters();
        } else {
            // The title is the constructor's argument, passed back unchanged.
            listener.onSaveConfirmed(name, title);
            dismiss();
        }
    }
}
