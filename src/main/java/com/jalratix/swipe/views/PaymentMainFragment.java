/*
 * Container fragment for the payment flow, with static entry points that act through the most
 * recently constructed instance. switchFragmentPaymentKent adds a KentPaymentFragment carrying
 * card details, and switchFragmentPaymentSuccess first pops flow entries and then adds the success
 * screen. Back-stack entries are tagged with fragment names, so clearAllFragments can pop them by
 * name. The back key pops the stack except while Manager reports a payment in progress. The static
 * methods need an instance whose view and activity already exist.
 */
package com.jalratix.swipe.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalratix.swipe.R;
import com.jalratix.swipe.core.Manager;
import com.jalratix.swipe.views.payment.KentPaymentFragment;
import com.jalratix.swipe.views.payment.PaymentSuccessFragment;
import com.jalratix.swipe.views.utils.FragmentUtils;

public class PaymentMainFragment extends Fragment {

    private View mRootView;
    private String mMobileNumber;
    /**
     * Assigned in the constructor, so it always holds the last instance created.
     */
    private static PaymentMainFragment sInstance;

    public PaymentMainFragment() {
        sInstance = this;
    }

    /**
     * count is read once at the start, and popBackStack is asynchronous. The loop therefore reads
     * the stack as it was before any pop and queues one pop for each entry whose name is in the
     * list.
     */
    public static void clearAllFragments() {
        FragmentManager fm = sInstance.getActivity().getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        for (int i = 0; i < count; ++i) {
            Log.v("2Easy2Pay", "Fragments : " + fm.getBackStackEntryAt(i).getName());
            if ("ProductDetailsFragment".equals(fm.getBackStackEntryAt(i).getName()) ||
                    "PayAmountConfirmFragment".equals(fm.getBackStackEntryAt(i).getName()) ||
                    "PaymentGuideFragment".equals(fm.getBackStackEntryAt(i).getName()) ||
                    "KentPaymentFragment".equals(fm.getBackStackEntryAt(i).getName()) ||
                    "PaymentOptionsFragment".equals(fm.getBackStackEntryAt(i).getName()) ||
                    "PaymentSuccessFragment".equals(fm.getBackStackEntryAt(i).getName()) ) {
                sInstance.getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Card fields travel in the argument bundle under keys such as "nameOnCard" and "amount". The
     * fragment is added on top of the container's content, not replacing it, and the back-stack
     * name "KentPaymentFragment" is one of those clearAllFragments pops.
     */
    public static void switchFragmentPaymentKent(String nameOnCard, String cardNumber, String expMonth, String expYear, String amount) {
        if (sInstance.mRootView.findViewById(R.id.payment_main_frame_container) != null) {
            Bundle bundle = new Bundle();
            bundle.putString("nameOnCard", nameOnCard);
            bundle.putString("cardNumber", cardNumber);
            bundle.putString("expMonth", expMonth);
            bundle.putString("expYear", expYear);
            bundle.putString("amount", amount);
            KentPaymentFragment paymentFragment = new KentPaymentFragment();
            paymentFragment.setArguments(bundle);
            // If the layout has no payment_main_frame_container, the null check above makes this
            // whole call do nothing.
            sInstance.getActivity().getSupportFragmentManager().beginTransaction().add(R.id.payment_main_frame_container, paymentFragment).addToBackStack("KentPaymentFragment").commit();
        }
    }

    public static void switchFragmentPaymentSuccess() {
        // The pops are queued before this transaction, so they run first and the success fragment
        // is added after them.
        clearAllFragments();
        if (sInstance.mRootView.findViewById(R.id.payment_main_frame_container) != null) {
            PaymentSuccessFragment paymentFragment = new PaymentSuccessFragment();
            sInstance.getActivity().getSupportFragmentManager().beginTransaction().add(R.id.payment_main_frame_container, paymentFragment).addToBackStack("PaymentSuccessFragment").commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_payment_main, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view has to be focusable and focused to receive the key events handled below.
        this.getView().setFocusableInTouchMode(true);
        this.getView().requestFocus();
        this.getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-up is handled, so a single back press is acted on once.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // While a payment is in progress, the event is not consumed and returns false.
                    // Otherwise it is consumed even when the stack is empty. Both branches below
                    // pop one entry, and an activity started with "INTENT_FROM_ORDER" is also
                    // finished.
                    if (keyCode == KeyEvent.KEYCODE_BACK && !Manager.getInstance().mIsPaymentInProgress) {
                        if (getActivity().getIntent().hasExtra("INTENT_FROM_ORDER")) {
                            getActivity().finish();
                        }
                        FragmentManager fragmentManager = sInstance.getActivity().getSupportFragmentManager();
                        int count = fragmentManager.getBackStackEntryCount();

                        Log.v("TAG", "count :" + count);

                        if (count > 1) {
                            getActivity().getSupportFragmentManager().popBackStack();
                        } else if (count == 1) {
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the name of the current fragment under "StateName"; onViewStateRestored reads it
        // back only to log it.
        savedInstanceState.putSerializable("StateName",
                FragmentUtils.getCurrentFragmentName((AppCompatActivity) getActivity()));
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String stateName = savedInstanceState.getString("StateName");
            Log.v("2Easy2Pay","stateName : "+stateName);
        }
        super.onViewStateRestored(savedInstanceState);
    }
}
