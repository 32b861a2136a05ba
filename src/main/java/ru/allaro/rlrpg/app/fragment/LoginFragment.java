/*
 * Lets the user log in or register with a server through a bound NetService, switching one layout
 * between login and registration mode. The service is bound in onStart and unbound in onStop, and
 * button presses send nothing until the binding callback has set mService. Each send builds a
 * protobuf message from the text fields and puts the screen into a busy state through
 * setRefreshing(true). error(int) turns ProtoMessageHandler codes into a dialog. register records
 * which mode is showing, so the keyboard's Done action presses the matching button.
 */
package ru.allaro.rlrpg.app.fragment;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ru.allaro.rlrpg.app.R;
import ru.allaro.rlrpg.app.net.NetService;
import ru.allaro.rlrpg.app.net.ProtoMessageHandler;
import ru.allaro.rlrpg.app.protobuf.RlrpgProto;

public class LoginFragment extends Fragment {
    /**
     * mService is used only while mBound is true; both are set through mConnection.
     */
    private NetService mService;
    private boolean mBound;

    private View rootView;
    private EditText userName;
    private EditText password;
    private EditText confirmPassword;
    private Button registerButton;
    private Button loginButton;
    private Button toRegisterButton;
    private Button toLoginButton;
    /**
     * Boxed, but set to false in onCreateView before any listener can read it.
     */
    private Boolean register;
    private SwipeRefreshLayout swipeRefreshLayout;

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to NetService: cast the IBinder and get the service instance
            NetService.LocalBinder binder = (NetService.LocalBinder) service;
            // mService is set only after the bind completes asynchronously, so the buttons send
            // nothing before that point.
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called on an unexpected loss of the connection, not on unbindService; mBound guards
            // each use of mService, so sends stop until the service is back.
            mBound = false;
        }
    };

    @Override
    public void onStart()
    {
        // Binding through the application context ties the connection to the application, not to
        // the activity instance; onStop unbinds through the same context.
        Context context = getActivity().getApplication();
        Intent intent = new Intent(context, NetService.class);
        context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbinds only once the connection has reported in; clearing mBound makes the next onStart
        // start from scratch.
        if (mBound) {
            getActivity().getApplication().unbindService(mConnection);
            mBound = false;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_login, container, false);
        // The fragment starts in login mode.
        register = false;
        swipeRefreshLayout = rootView.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setEnabled(false);
        registerButton = rootView.findViewById(R.id.register);
        toRegisterButton = rootView.findViewById(R.id.toRegister);
        toLoginButton = rootView.findViewById(R.id.toLogin);
        userName = rootView.findViewById(R.id.user_name);
        password = rootView.findViewById(R.id.password);
        confirmPassword = rootView.findViewById(R.id.confirm_password);
        toRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Registration mode shows the confirm field and register button and hides login;
                // toLogin reverses each of these changes.
                rootView.findViewById(R.id.confirm_password).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.login).setVisibility(View.GONE);
                rootView.findViewById(R.id.register).setVisibility(View.VISIBLE);

                rootView.findViewById(R.id.toRegister).setVisibility(View.GONE);
                rootView.findViewById(R.id.toLogin).setVisibility(View.VISIBLE);
                register = true;
            }
        });
        toLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rootView.findViewById(R.id.confirm_password).setVisibility(View.GONE);
                rootView.findViewById(R.id.login).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.register).setVisibility(View.GONE);
                rootView.findViewById(R.id.toRegister).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.toLogin).setVisibility(View.GONE);
                register = false;
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any empty field shows a toast and sends nothing.
                if(!validateField(userName) || !validateField(password) || !validateField(confirmPassword)){
                    Toast.makeText(getActivity(), getString(R.string.creatingAchievementError), Toast.LENGTH_SHORT).show();
                }else{
                    // An exact string comparison, so passwords that differ only in spaces or case
                    // are rejected.
                    if(!password.getText().toString().equals(confirmPassword.getText().toString())){
                        Toast.makeText(getActivity(), getString(R.string.passwordMatchError), Toast.LENGTH_SHORT).show();
                    }else{
                        Log.w("sendMessage", "register");
                        RlrpgProto.RegisterMessage.Builder builder = RlrpgProto.RegisterMessage.newBuilder();
                        builder.setName(userName.getText().toString());
                        builder.setPassword(password.getText().toString());
                        // If the service isn't bound yet the click is dropped silently and the
                        // screen stays interactive.
                        if (mBound) {
                            mService.send(builder.build());
                            setRefreshing(true);
                            Log.w("sended", "register");
                        }
                    }
                }
            }
        });
        loginButton = rootView.findViewById(R.id.login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Login sends the fields without the empty check that registration does.
                RlrpgProto.LoginMessage.Builder builder = RlrpgProto.LoginMessage.newBuilder();
                builder.setName(userName.getText().toString());
                builder.setPassword(password.getText().toString());
                if (mBound) {
                    mService.send(builder.build());
                    setRefreshing(true);
                    Log.w("sendMessage", "login");
                }
            }
        });
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done on the password field submits only in login mode; otherwise false leaves
                // the action to default handling.
                if(!register && actionId == EditorInfo.IME_ACTION_DONE){
                    loginButton.performClick();
                    return true;
                }
                return false;
            }
        });
        confirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done on the confirm field submits only in registration mode.
                if(register && actionId == EditorInfo.IME_ACTION_DONE){
                    registerButton.performClick();
                    return true;
                }
                return false;
            }
        });
        return rootView;
    }

    /**
     * While busy all four buttons are disabled, so no second message can be sent; passing false
     * enables them again and hides the spinner.
     */
    public void setRefreshing(boolean flag){
        swipeRefreshLayout.setEnabled(flag);
        swipeRefreshLayout.setRefreshing(flag);
        loginButton.setEnabled(!flag);
        registerButton.setEnabled(!flag);
        toRegisterButton.setEnabled(!flag);
        toLoginButton.setEnabled(!flag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public void error(int error){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.error);
        // Any other code shows a dialog with a title and no message.
        if(error == ProtoMessageHandler.LOGIN_ALREADY_USED){
            builder.setMessage(R.string.loginUsed);
        }else if(error == ProtoMessageHandler.LOGIN_FAIL){
            builder.setMessage(R.string.loginFailed);
        }
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    public boolean validateField(EditText editText){
        // Empty means null text or zero length, so input of only spaces passes.
        if(editText.getText() == null || editText.getText().toString().equals("")) return false;
        return true;
    }
}
