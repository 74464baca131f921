/*
 * Cordova plugin that shows or hides the soft keyboard for the web view, or shows a numeric
 * keyboard by adding an invisible numeric EditText to the web view and focusing it. execute
 * dispatches the three actions and answers success at once, before the UI work posted by
 * showNumericKeyboardOnAutoFocus has run. The numericInput field links successive numeric
 * requests: each one removes the previous hidden field before adding a new one.
 */
package com.ibm.tivoli.si.plugin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class DeviceKeyBoardPlugin extends CordovaPlugin {

    /** The hidden numeric field last added to the web view. */
    private EditText numericInput;

    public void showKeyBoard(){
        InputMethodManager inputMgr = (InputMethodManager) cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Targets the web view as a whole rather than any particular field inside it.
        inputMgr.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
        inputMgr.showSoftInput(webView, InputMethodManager.RESULT_UNCHANGED_SHOWN);
    }

    // triggered when widget with autofocus is shown
    public void showNumericKeyboardOnAutoFocus() {

        Activity activity = this.cordova.getActivity();
        // Creating views and moving focus must happen on the UI thread, so the work is posted and
        // this method returns before the keyboard appears.
        activity.runOnUiThread(new Runnable() {
            // EditText whose only change is to wrap its input connection, so that single-character
            // deletes from the keyboard reach the field as key events.
            class WebEditText extends EditText {
                public WebEditText(Context context) {
                    super(context);
                }

                public WebEditText(Context context, AttributeSet attrs) {
                    super(context, attrs);
                }

                public WebEditText(Context context, AttributeSet attrs, int defStyle) {
                    super(context, attrs, defStyle);
                }

                @Override
                public InputConnection onCreateInputConnection(EditorInfo outAttrs)
                {
                    // Wraps the connection that the base EditText creates; mutable true allows the
                    // wrapper's target to be replaced later.
                    return new EditTextInputConnection(super.onCreateInputConnection(outAttrs), true);
                }

                class EditTextInputConnection extends InputConnectionWrapper
                {

                    public EditTextInputConnection(InputConnection target, boolean mutable)
                    {
                        super(target, mutable);
                    }

                    @Override
                    public boolean sendKeyEvent(KeyEvent event)
                    {
                        if(event.getAction() == KeyEvent.ACTION_DOWN)
                        {
                            event.getKeyCode();
                        }
                        return super.sendKeyEvent(event);
                    }

                    // a single-character delete is sent as DEL key down and up events
                    @Override
                    public boolean deleteSurroundingText(int beforeLength, int afterLength)
                    {
                        boolean eventResult = true;
                        if (beforeLength == 1 && afterLength == 0)
                        {
                            // Because of the &&, the key-up event is sent only if the key-down
                            // event was accepted.
                            eventResult = sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                                && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                        }
                        else
                        {
                            // Any other range, such as a multi-character or forward delete, is
                            // passed to the wrapped connection unchanged.
                            eventResult = super.deleteSurroundingText(beforeLength, afterLength);
                        }

                        return eventResult;
                    }
                }
            }

            @Override
            public void run() {

                EditText dummyInput = new WebEditText(cordova.getActivity());
                // The number input type is what makes the input method offer its numeric keyboard.
                dummyInput.setInputType(InputType.TYPE_CLASS_NUMBER);

                // make the dummy edittext input completely transparent
                dummyInput.setBackgroundColor(Color.TRANSPARENT);

                // add the dummy input to the web view, in place of the previous one, and give it focus
                webView.removeView(numericInput);
                // Kept so that the next call can remove this field before it adds its replacement.
                numericInput = dummyInput;
                webView.addView(dummyInput);

                // The field is made focusable and focused first, so that showSoftInput below has a
                // focused view to target.
                dummyInput.setFocusable(true);
                dummyInput.setFocusableInTouchMode(true);
                dummyInput.requestFocus();

                InputMethodManager mgr = (InputMethodManager) cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(dummyInput, InputMethodManager.SHOW_IMPLICIT);

            }
        });
    }

    public void hideKeyBoard(){
        InputMethodManager inputMgr = (InputMethodManager) cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard open on the web view's window, including one opened for the hidden
        // numeric field; that field itself stays attached.
        inputMgr.hideSoftInputFromWindow(webView.getWindowToken(), 0);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        Log.d("DeviceKeyBoardPlugin", "action: " + action);
        // Actions are matched case-sensitively; any other name gets an invalid action error and a
        // false return.
        if (action.equals("show")) {
            showKeyBoard();
            callbackContext.success("showKeyboard");
            return true;
        } else if (action.equals("showNumericKeyboardOnAutoFocus")) {
            showNumericKeyboardOnAutoFocus();
            callbackContext.success("showKeyboard");
            return true;
        } else if (action.equals("hide")) {
            hideKeyBoard();
            callbackContext.success("hideKeyboard");
            return true;
        } else {
            callbackContext.error("invalid action");
            return false;
        }
    }
}
