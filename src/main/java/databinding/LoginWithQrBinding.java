/*
 * Inflates the login_with_qr layout without a parent and keeps its close button, QR image view and
 * code text view as fields, each looked up once by id.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ua.lormelor.androidtv.old.R;

/**
 * View binding of the layout login_with_qr: its root and the views LoginWithQrFragment uses.
 */
public final class LoginWithQrBinding {

    private final View rootView;
    public final Button closeButton;
    public final ImageView qrImage;
    public final TextView codeText;

    /**
     * A field is null when the layout has no view with its id, and an assignment throws
     * ClassCastException if the view found there is of another type.
     */
    private LoginWithQrBinding(View rootView) {
        this.rootView = rootView;
        closeButton = rootView.findViewById(R.id.close_button);
        qrImage = rootView.findViewById(R.id.qr_image);
        codeText = rootView.findViewById(R.id.code_text);
    }

    public View getRoot() {
        return rootView;
    }

    public static LoginWithQrBinding inflate(LayoutInflater inflater) {
        return new LoginWithQrBinding(inflater.inflate(R.layout.login_with_qr, null, false));
    }
}
