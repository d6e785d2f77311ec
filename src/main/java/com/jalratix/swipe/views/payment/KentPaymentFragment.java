/*
 * Runs a card payment inside a WebView. The page URL comes from a stored temporary response, and
 * card details from the fragment arguments are filled into the page's form by injected JavaScript.
 * Page progress drives a loading message, and the first finished load triggers the form fill. When
 * the page navigates to a result, error or cancel address, the query values are saved, the back
 * stack is popped and switchFragmentPaymentSuccess is called. A static reference to the last
 * attached instance lets the static cancelTransaction reach its activity and preferences, and a
 * flag in Manager is set while this page is attached.
 */
package com.jalratix.swipe.views.payment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalratix.swipe.R;
import com.jalratix.swipe.core.Manager;
import com.jalratix.swipe.data.Constants;
import com.jalratix.swipe.data.PreferenceData;
import com.jalratix.swipe.logs.Logger;
import com.jalratix.swipe.net.NWTransactionTask;
import com.jalratix.swipe.net.parser.PaymentParse;
import com.jalratix.swipe.net.utils.Results;
import com.jalratix.swipe.views.PaymentMainFragment;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class KentPaymentFragment extends Fragment {

    private WebView mWebView;
    private TextView mLoadingText;
    private TextView mCancelTransactionTextView;
    private EditText mCardNumberEditText;
    private EditText mExpirationDateEditText;
    private EditText mNameOnCardEditText;
    private String mExpirationDate;
    private String mNameOnCard;
    /**
     * These defaults are overwritten from the fragment arguments in onActivityCreated.
     */
    private String mCardNumber = "8888880000000001";
    private String mExpMonth = "12";
    private String mExpYear = "2017";
    private String amount = "";

    /**
     * Counts progress callbacks that report 100; onProgressChanged picks the loading message from
     * it.
     */
    private int mLoadedPageCounter = 0;
    private PreferenceData mPreferenceData;
    private JSONObject mJsonObjectForKentTempData;
    private boolean mIsLoadedFirst = true;
    /**
     * Last instance to reach onAttach; cancelTransaction works only through it, so it must not be
     * called before an attach.
     */
    private static KentPaymentFragment sInstance;


    /**
     * Set on the first finished load so the progress callback injects the card details only once.
     */
    private boolean mIsLoadedFirstPage;

    public KentPaymentFragment() {
    }

    /**
     * Reads PaymentID from the stored temporary response and sends a cancel request for it. On
     * success it clears the in-progress flag, the Kent-page flag and the stored customer number,
     * then finishes the activity. On failure it only shows the server message with a retry hint.
     * If the stored JSON lacks PaymentID, no request is sent.
     */
    public static void cancelTransaction() {
        try {
            JSONObject paymentInfoJsonObject = new JSONObject(sInstance.mPreferenceData.getTempKentURLResponse());

            new NWTransactionTask(sInstance.getActivity(), Constants.T_CANCEL_TRANSACTION, new Results() {
                @Override
                public void onResult(String message, boolean isSuccess) {
                    if (isSuccess) {
                        Toast.makeText(sInstance.getActivity(), sInstance.getString(R.string.transaction_cancel), Toast.LENGTH_SHORT).show();
                        Manager.getInstance().mIsPaymentInProgress = false;
                        Manager.getInstance().setIsInKentPage(false);
                        sInstance.mPreferenceData.setTempCustomerNumber("");
                        sInstance.getActivity().finish();
                    } else {
                        Toast.makeText(sInstance.getActivity(), message + " " + sInstance.getString(R.string.try_again), Toast.LENGTH_SHORT).show();
                    }
                }
            }, "https://api.paygateway.example/api/Cancel?paymentID=" + paymentInfoJsonObject.getString("PaymentID"), true).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mPreferenceData = Manager.getInstance().getPreferenceData();
        sInstance = this;
        try {
            // If the stored response does not parse, this object stays null.
            mJsonObjectForKentTempData = new JSONObject(mPreferenceData.getTempKentURLResponse());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Cleared again by onDetach, onDestroy, a read payment status or a confirmed cancel.
        Manager.getInstance().setIsInKentPage(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Manager.getInstance().setIsInKentPage(false);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Manager.getInstance().setIsInKentPage(false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_kent_payment,
                container, false);

        mLoadingText = rootView
                .findViewById(R.id.loading_html_content);
        mCancelTransactionTextView = rootView.findViewById(R.id.cancel_transaction_process);
        mCancelTransactionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelTransaction();
            }
        });
        mWebView = rootView
                .findViewById(R.id.kent_payment_container_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, final String url) {
                mLoadingText.setVisibility(View.GONE);
                // The two negations together mean the lowercased URL contains this path.
                if (!(url.toLowerCase().indexOf("/cgw302/hppaction?") < 0)) {
                    // It is the Kent payment page: bring up the keyboard.
                    if (!(mCardNumber.isEmpty())) {
                        // Focus moves into the page first so the soft input has a target; this
                        // happens only when a card number was passed.
                        mWebView.requestFocus(View.FOCUS_DOWN);
                        InputMethodManager mgr = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.showSoftInput(mWebView,
                                InputMethodManager.SHOW_IMPLICIT);
                    }
                }

            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Toast.makeText(getActivity(), "Oh no! " + error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // This is my webView, don't want to "launch" anything
                if (url.toLowerCase().indexOf("/knetresponse/result") >= 0
                        || url.toLowerCase().indexOf("/knetresponse/error") >= 0
                        || url.toLowerCase().indexOf("/knetresponse/cancel") >= 0) {
                    // Hidden so the result page is not seen while its query values are read;
                    // returning false below still lets this WebView load the URL itself.
                    view.setVisibility(View.INVISIBLE);
                    readKentPaymentStatus(url);
                }
                return false;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                try {
                    String url = view.getUrl();
                    // Repeats the result-address check on every progress step, hiding the view but
                    // not reading the status.
                    if (url.toLowerCase().indexOf("/knetresponse/result") >= 0
                            || url.toLowerCase().indexOf("/knetresponse/error") >= 0
                            || url.toLowerCase().indexOf("/knetresponse/cancel") >= 0) {
                        view.setVisibility(View.INVISIBLE);
                    }
                    // The message depends on the count of finished loads: 0 or 1 shows please
                    // wait, 2 keeps the last text set, and 3 or more shows payment in progress.
                    // For example, a fourth load starts at count 3 and so shows payment in
                    // progress.
                    if (mLoadedPageCounter >= 3) {
                        mLoadingText.setText(getString(R.string.payment_in_progress));
                    } else if (mLoadedPageCounter <= 1) {
                        mLoadingText.setText(getString(R.string.please_wait));
                    }
                    mLoadingText.setVisibility(View.VISIBLE);
                    // Each report of 100 adds one to the count and hides the message; the first
                    // such report also injects the card details.
                    if (progress == 100) {
                        mLoadedPageCounter = mLoadedPageCounter + 1;

                        Log.v("PayGateway", "mLoadedPageCounter :" + mLoadedPageCounter);
                        if (mLoadedPageCounter >= 3) {

                        }
                        mLoadingText.setVisibility(View.GONE);
                        if (!mIsLoadedFirstPage) {
                            mIsLoadedFirstPage = true;
                            updateCardInfoInPaymentScreen();
                        }

                    }

                } catch (Exception ex) {
                }

            }
        });
        try {
            // Starts the first load; the page and progress callbacks above take over from here.
            mWebView.loadUrl(mJsonObjectForKentTempData.getString("URL"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rootView;
    }

    @JavascriptInterface
    private void updateCardInfoInPaymentScreen() {
        // KitKat and later run the script through evaluateJavascript, whose result is ignored;
        // older versions run it as a javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript(buildMyJS(), new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {

                }
            });
        } else {
            mWebView.loadUrl("javascript:" + buildMyJS());
        }
    }

    /**
     * Same version split as updateCardInfoInPaymentScreen, but runs only the focus-and-select
     * script from enableKeypad.
     */
    @JavascriptInterface
    private void openPinPad() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript(enableKeypad(), new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {

                }
            });
        } else {
            mWebView.loadUrl("javascript:" + enableKeypad());
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments must be set and hold every key read here, because buildMyJS calls isEmpty on
        // these values.
        Bundle bundle = this.getArguments();
        mNameOnCard = bundle.getString("nameOnCard");

        mCardNumber = bundle.getString("cardNumber");
        mExpMonth = bundle.getString("expMonth");
        mExpYear = bundle.getString("expYear");
        amount = bundle.getString("amount");

        Logger.addRecordToLog("onActivityCreated mNameOnCard : " + mNameOnCard + " : " + mExpYear + " : " + mExpMonth);

        // Injects with these values now. The first finished load injects again, and the script
        // only finds the form fields once the page holding them is loaded.
        updateCardInfoInPaymentScreen();
    }


    private void readKentPaymentStatus(String url) {
        Log.v("Knet", "mPaymentStatusLoaderHandler");
        // The bank's values are read by name, in any order. One that is missing is stored as
        // "null", which the receipt shows as N/A.
        Uri uri = Uri.parse(url);
        try {
            JSONObject paymentInfoJsonObject = new JSONObject();
            paymentInfoJsonObject.put("paymentID", String.valueOf(uri.getQueryParameter("paymentid")));
            paymentInfoJsonObject.put("result", String.valueOf(uri.getQueryParameter("result")));
            paymentInfoJsonObject.put("postdate", String.valueOf(uri.getQueryParameter("postdate")));
            paymentInfoJsonObject.put("tranid", String.valueOf(uri.getQueryParameter("tranid")));
            paymentInfoJsonObject.put("auth", String.valueOf(uri.getQueryParameter("auth")));
            // Stored under refr although it is read from the ref parameter.
            paymentInfoJsonObject.put("refr", String.valueOf(uri.getQueryParameter("ref")));
            paymentInfoJsonObject.put("trackid", String.valueOf(uri.getQueryParameter("trackid")));
            // The amount comes from the fragment arguments, not from the URL.
            paymentInfoJsonObject.put("amount", amount);

            // The status is saved first, then this page leaves the back stack, then
            // switchFragmentPaymentSuccess runs, and finally the flag is cleared. If getActivity()
            // is null here, the NullPointerException is caught and the later steps are skipped.
            PaymentParse.saveTempKentPaymentStatusInfo(paymentInfoJsonObject);
            getActivity().getSupportFragmentManager().popBackStack();
            PaymentMainFragment.switchFragmentPaymentSuccess();
            Manager.getInstance().setIsInKentPage(false);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the lines of the kentinject.js asset with no separator between them; on any error it
     * returns what was read so far, which is empty if the open fails.
     */
    private String getJSScriptContent() {
        String javaScript = "";

        try {
            InputStream is = getActivity().getAssets().open("kentinject.js");
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String line;
            while ((line = br.readLine()) != null) {
                javaScript += line;
            }

            is.close();
        } catch (Exception e) {
        }
        return javaScript;
    }

    private String buildMyJS() {

        StringBuilder jsContent = new StringBuilder();
        Log.v("TAG", "buildMyJS");

        // Makes the pin field take numeric input and masks typed characters as discs.
        jsContent.append("document.getElementById('Ecom_Payment_Pin_id').setAttribute('type', 'number');");
        jsContent.append("document.getElementById('Ecom_Payment_Pin_id').setAttribute('pattern', '[0-9]*');");
        jsContent.append("document.getElementById('Ecom_Payment_Pin_id').setAttribute('inputmode', 'numeric');");
        jsContent.append("document.getElementById('Ecom_Payment_Pin_id').setAttribute('style', '-webkit-text-security: disc;');");

        jsContent.append("document.getElementById('Ecom_Payment_Pin_id').setAttribute('type', 'number');");
        jsContent.append("document.getElementById('Ecom_Payment_Pin_id').setAttribute('pattern', '[0-9]*');");
        jsContent.append("document.getElementById('Ecom_Payment_Pin_id').setAttribute('inputmode', 'numeric');");

        if (!(mCardNumber.isEmpty())) {
            // The first six characters pick the bank prefix and the rest go into cardN: a 16-digit
            // number gives a 6-digit prefix and a 10-digit cardN, and the full number also fills
            // Ecom_Payment_Card_Number. A number shorter than six characters makes substring
            // throw.
            jsContent.append("var dataCardPrefix = '" + mCardNumber.substring(0, 6) + "';");
            jsContent.append("var foundMatchingCardPrefix = false;");
            jsContent.append("var dropBank = document.getElementsByName('bank')[0];");
            jsContent.append("var dropPrefix = document.getElementsByName('SelectPrefix')[0];");
            // Try each bank until its prefix list contains the card's first six digits.
            jsContent.append(" for (var ib = dropBank.length - 1; ib >= 1; ib--) {");
            // Banks are tried from the last down to index 1, so index 0 is never chosen; if no
            // prefix matches, the loops end with bank 1 and its last prefix selected.
            jsContent.append("dropBank.selectedIndex = ib;");
            // Fires the bank list's change event, as a user's choice would, before its prefix list
            // is searched.
            jsContent.append("dropBank.dispatchEvent(new Event('change'));");

            jsContent.append("for (var ip =0; ip < dropPrefix.length; ip++) {");
            jsContent.append("dropPrefix.selectedIndex = ip;");
            jsContent.append("if ( dropPrefix.value == dataCardPrefix ) foundMatchingCardPrefix = true;");
            jsContent.append("if (foundMatchingCardPrefix) break; ");
            jsContent.append("}");
            jsContent
                    .append("if (foundMatchingCardPrefix) break;");
            jsContent.append("}");
            jsContent.append("document.form1.cardN.value='"
                    + mCardNumber.substring(6) + "';");
            jsContent.append("document.form1.Ecom_Payment_Card_Number.value='"
                    + mCardNumber + "';");
        }

        // Walks month options from last to first, selecting each, and stops at the matching value;
        // with no match it ends on option 0. The year loop below works the same way.
        if (!(mExpMonth.isEmpty())) {
            jsContent.append("var dataCardMonth = '" + mExpMonth + "';");
            jsContent
                    .append("var dropCardMonth = document.getElementsByName('Ecom_Payment_Card_ExpDate_Month')[0];");
            jsContent
                    .append("for (var im = dropCardMonth.options.length - 1; im >= 0; im--) {");
            jsContent.append("dropCardMonth.selectedIndex = im;");
            jsContent
                    .append("if (dropCardMonth.value == dataCardMonth) break;");
            jsContent.append("}");
        }
        if (!(mExpYear.isEmpty())) {
            jsContent.append("var dataCardYear = '" + mExpYear + "';");
            jsContent
                    .append("var dropCardYear = document.getElementsByName('Ecom_Payment_Card_ExpDate_Year')[0];");
            jsContent
                    .append("for (var iy = dropCardYear.options.length - 1; iy >= 0; iy--) {");
            jsContent.append("dropCardYear.selectedIndex = iy;");
            jsContent.append("if (dropCardYear.value == dataCardYear) break;");
            jsContent.append("}");

            // Focus and selection of the pin field are added only when an expiry year was passed.
            jsContent
                    .append("document.getElementById('Ecom_Payment_Pin_id').focus();"
                    );
            jsContent
                    .append("document.getElementById('Ecom_Payment_Pin_id').select();"
                    );
        }

        return jsContent.toString();
    }

    /**
     * Builds a script that only focuses and selects the pin field.
     */
    private String enableKeypad() {
        StringBuilder jsContent = new StringBuilder();
        jsContent
                .append("document.getElementById('Ecom_Payment_Pin_id').focus();"
                );
        jsContent.append("document.getElementById('Ecom_Payment_Pin_id').select();");
        return jsContent.toString();
    }

}
