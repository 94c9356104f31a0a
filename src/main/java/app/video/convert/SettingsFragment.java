/*
 * Loads the stored folder into an edit box when the view is ready. If nothing is stored, it shows
 * a default under external storage instead. Saving trims the text, uses the default for an empty
 * box, appends a separator if one is missing, and stores the result. It then writes the normalised
 * value back into the box and confirms with a toast.
 */
package app.video.convert;

import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import amazigh.lockscreen.zipper.R;

import app.video.util.Preferences;
import app.video.util.toast.ToastHelper;

import java.io.File;

/**
 * The save folder (Preferences "local_save_file"), shown and editable. It is stored with a
 * trailing separator, since the screens append the file name to it directly.
 */
public class SettingsFragment extends BaseFragment {

    private EditText folderInput;

    public static SettingsFragment newInstance() {
        Bundle args = new Bundle();
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_settings;
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getToolbar().setTitle(R.string.settings);
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        // Pops the transaction that opened this screen, which requires that it was added to the
        // back stack.
        getToolbar().setNavigationOnClickListener(v -> getFragmentManager().popBackStack());
    }

    @Override
    public void onViewReady() {
        folderInput = findView(R.id.et_save_folder);
        String folder = Preferences.getInstance().get("local_save_file", String.class, "");
        // An unset preference comes back as the empty default and is shown as defaultFolder().
        folderInput.setText(TextUtils.isEmpty(folder) ? defaultFolder() : folder);
        findView(R.id.btn_save_folder).setOnClickListener(v -> saveFolder());
    }

    private void saveFolder() {
        String folder = folderInput.getText().toString().trim();
        // An empty box means the default folder.
        if (folder.isEmpty()) {
            folder = defaultFolder();
        }
        // For example, "/sdcard/Movies" becomes "/sdcard/Movies/", so folder + name + ".mp4" lands
        // inside the folder.
        if (!folder.endsWith(File.separator)) {
            folder += File.separator;
        }
        Preferences.getInstance().put("local_save_file", folder);
        // The box is updated so it shows the exact stored value, separator included.
        folderInput.setText(folder);
        ToastHelper.makeText(getContext(), getString(R.string.save_folder_changed), ToastHelper.STYLE_DEFAULT, Toast.LENGTH_SHORT).show();
    }

    private String defaultFolder() {
        // Same default path that VideoMergerFragment falls back to when nothing is stored,
        // including its trailing slash.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/BsVideoEditor/";
    }
}
