/*
 * Cordova plugin that opens a chooser with an email draft built from a JSON object, and reports
 * whether any installed app handles mailto addresses. sendMail reads the first argument, maps to,
 * cc, bcc, subject, body and isHtml onto a multi-send intent, and starts the chooser with
 * REQUEST_CODE. onActivityResult then answers the callback stored by execute with an empty
 * success, whatever the chooser's outcome. A JSONException raised while the draft is built
 * surfaces from execute as a Failed to parse parameters error.
 */
package com.ibm.tivoli.si.plugin;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Html;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailPlugin extends CordovaPlugin {

    public static final int REQUEST_CODE = 307;
    /**
     * Callback of the latest execute call of any action; onActivityResult answers this one, so a
     * later call replaces the callback that a pending draft would have answered.
     */
    private CallbackContext mailCallbackContext = null;
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackcontext) throws JSONException {

        this.mailCallbackContext = callbackcontext;
        boolean success = true;
        try{
            if (action.equals("sendMail"))
            {
                sendMail(args, callbackcontext);
            }
            else if (action.equals("isEmailAvailable"))
            {
                isEmailAvailable(callbackcontext);
            }
            else
            {
                // Unknown actions return false before any callback is answered.
                return false;
            }
        }
        catch (JSONException e)
        {
            success = false;
            callbackcontext.error("Failed to parse parameters");
        }
        return success;
    }

    private void isEmailAvailable(CallbackContext callbackContext) {
        Boolean isEmailConfigured = isEmailAccountConfigured();
        // The Boolean is sent back as a JSON true or false, not as a string.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, isEmailConfigured));
    }

    private void sendMail(JSONArray args, CallbackContext callbackcontext) throws JSONException {
        // getJSONObject throws JSONException when args is empty or its first item is not an
        // object, and execute turns that into the parse error.
        JSONObject jsonObj =  args.getJSONObject(0);

        Intent draft = getDraftWithProperties(jsonObj);
        // a missing subject is reported as a parse failure
        jsonObj.getString("subject");

        openDraft(draft);
    }

    private Intent getDraftWithProperties(JSONObject properties) throws JSONException {

        Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

        if(properties.has("to")) setRecipients(properties.getJSONArray("to"),intent);
        if(properties.has("cc")) setCcRecipients(properties.getJSONArray("cc"),intent);
        if(properties.has("bcc")) setBccRecipients(properties.getJSONArray("bcc"),intent);
        if(properties.has("subject")) setSubject(properties.getString("subject"),intent);

        // optBoolean returns false when isHtml is absent, so the body is treated as plain text by
        // default.
        if(properties.has("body")) setBody(properties.getString("body"),properties.optBoolean("isHtml"),intent);

        // A draft without a body, whose type setBody has not set, is sent as a stream.
        if (intent.getType() == null) intent.setType("application/octet-stream");

        return intent;
    }
    private void openDraft(Intent intent) {
        cordova.startActivityForResult(this,Intent.createChooser(intent, "Select Email App"), REQUEST_CODE);
    }


    private void setSubject(String subject,Intent intent){
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
    }

    private void setBody(String body, Boolean isHtml, Intent intent){
        if(isHtml) {
            // Html.fromHtml turns the markup into styled text, so EXTRA_TEXT carries a Spanned
            // rather than the raw string.
            intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
            intent.setType("text/html");
        }
        else{
            intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
            intent.setType("text/plain");
        }
    }

    private void setRecipients(JSONArray recipients,Intent intent) throws JSONException {

        // Copies the JSON array into the String[] that EXTRA_EMAIL expects; an empty array gives
        // an empty recipient list.
        String[] toArray = new String[recipients.length()];
        for(int i=0;i<recipients.length();i++){
            toArray[i] =  recipients.getString(i);
        }
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, toArray);
    }

    private void setCcRecipients(JSONArray ccRecipients,Intent intent) throws JSONException {
        // Same copy as setRecipients, for the cc list.
        String[] ccArray = new String[ccRecipients.length()];
        for(int i=0;i<ccRecipients.length();i++){
            ccArray[i] =  ccRecipients.getString(i);
        }
        intent.putExtra(android.content.Intent.EXTRA_CC, ccArray);
    }

    private void setBccRecipients(JSONArray bccRecipients,Intent intent) throws JSONException {
        // Same copy as setRecipients, for the bcc list.
        String[] bccArray = new String[bccRecipients.length()];
        for(int i=0;i<bccRecipients.length();i++){
            bccArray[i] =  bccRecipients.getString(i);
        }
        intent.putExtra(android.content.Intent.EXTRA_BCC, bccArray);
    }

    private Boolean isEmailAccountConfigured()
    {
        // Counts the activities that handle a mailto SENDTO intent. The result is true with at
        // least one handler.
        Intent mailtoIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "someone@mail.example", null));
        List<ResolveInfo> mailApps = cordova.getActivity().getPackageManager().queryIntentActivities(mailtoIntent, 0);
        return (mailApps.size() > 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Success is sent whatever resultCode is, so the caller learns only that the chooser has
        // closed.
        if (requestCode == REQUEST_CODE) {
            mailCallbackContext.success("");
        }
    }
}
