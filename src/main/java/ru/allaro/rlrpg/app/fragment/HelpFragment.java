/*
 * Loads a localized HTML help text from a raw resource and shows it as styled text in the help
 * view.
 */
package ru.allaro.rlrpg.app.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import ru.allaro.rlrpg.app.R;

public class HelpFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_help, container, false);

        InputStream ins;
        // The Russian file is chosen when the locale string resource is "ru"; any other value
        // falls back to English.
        if (getString(R.string.locale).equals("ru")) {
            ins = getActivity().getResources().openRawResource(R.raw.help_ru);
        } else {
            ins = getActivity().getResources().openRawResource(R.raw.help_en);
        }
        try {
            // The buffer is sized by available() and filled by a single read, and new String(b)
            // decodes it with the platform default charset.
            byte[] b = new byte[ins.available()];
            //noinspection ResultOfMethodCallIgnored
            ins.read(b);
            Spanned spanned = Html.fromHtml(new String(b));
            ((TextView) rootView.findViewById(R.id.help)).setText(spanned);
        } catch (IOException e) {
            // On a read failure the help view is left without text.
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream on both paths.
            try {
                ins.close();
            } catch (IOException ignored) {
            }
        }


        return rootView;
    }
}
