/*
 * Serves as the RxJava Consumer for subscription callbacks across BuyListFragment, BuyLogActivity,
 * HomeFragment, MainActivity and MeFragment. The constructor fixes a code and a Kotlin function;
 * accept casts the function to the class that code expects and passes it, with the emitted value,
 * to a static dispatch helper on the owning screen. A mismatched code and function pair fails only
 * when a value arrives, with ClassCastException, so keep each code paired with the function class
 * its branch casts to.
 */
package com.github.ss.app.ui;

import io.reactivex.functions.Consumer;

import kotlin.jvm.functions.Function1;

/**
 * Base consumer to invoke the implemented function with value
 */
public final class FragmentConsumer implements Consumer {
    public final int type;
    public final Function1 function;

    public FragmentConsumer(final int i, final Function1 function1) {
        this.type = i;
        this.function = function1;
    }

    public final void accept(final Object t) {

        // Codes are grouped by owner: 0-3 buy list, 4-5 buy log, 6-13 home, 14-17 main activity,
        // 18-28 the me screen; any code outside 0-28 lands in the default login-error branch.
        switch (this.type) {
            case 0:
                // Unlike the other buy-list branches, code 0 expects a function of class
                // androidx.room.b_2 rather than a BuyListFunction.
                BuyListFragment.invokeCallback((androidx.room.b_2) this.function, t);
                break;
            case 1:
                BuyListFragment.invokeLoadFunction((BuyListFunction) this.function, t);
                break;
            case 2:
                BuyListFragment.invokeSuccessFunction((BuyListFunction) this.function, t);
                break;
            case 3:
                BuyListFragment.invokeErrorFunction((BuyListFunction) this.function, t);
                break;
            case 4:
                BuyLogActivity.invokeSuccessFunction((BuyLogFunction) this.function, t);
                break;
            case 5:
                BuyLogActivity.invokeErrorFunction((BuyLogFunction) this.function, t);
                break;
            case 6:
                // HomeFragment codes come in event/result pairs (6-7, 8-9, 10-11, 12-13); 10 and
                // 11 need a HomeAlertFunction, the rest a HomeFragmentFunction.
                HomeFragment.acceptServerPickEvent((HomeFragmentFunction) this.function, t);
                break;
            case 7:
                HomeFragment.acceptPickResult((HomeFragmentFunction) this.function, t);
                break;
            case 8:
                HomeFragment.acceptServerInfoEvent((HomeFragmentFunction) this.function, t);
                break;
            case 9:
                HomeFragment.acceptServerInfoResult((HomeFragmentFunction) this.function, t);
                break;
            case 10:
                HomeFragment.acceptShareLinkEvent((HomeAlertFunction) this.function, t);
                break;
            case 11:
                HomeFragment.acceptShareLinkResult((HomeAlertFunction) this.function, t);
                break;
            case 12:
                HomeFragment.acceptInfoEvent((HomeFragmentFunction) this.function, t);
                break;
            case 13:
                HomeFragment.acceptInfoResult((HomeFragmentFunction) this.function, t);
                break;
            case 14:
                // MainActivity codes mix three function classes: 14 and 16 use
                // MainActivityFunction, 15 androidx.lifecycle.l_2 and 17
                // MainActivityStringFunction.
                MainActivity.invokeClipboardFailure((MainActivityFunction) this.function, t);
                break;
            case 15:
                MainActivity.invokeManualSuccess((androidx.lifecycle.l_2) this.function, t);
                break;
            case 16:
                MainActivity.invokeManualFailure((MainActivityFunction) this.function, t);
                break;
            case 17:
                MainActivity.invokeClipboardSuccess((MainActivityStringFunction) this.function, t);
                break;
            case 18:
                // Every MeFragment code, the default included, casts to MeFragmentFunction;
                // results and errors are interleaved (21 is a result, 26 and 27 both errors), so
                // check the helper name rather than parity when adding codes.
                MeFragment.dispatchShareStatsResult((MeFragmentFunction) this.function, t);
                break;
            case 19:
                MeFragment.dispatchShareStatsError((MeFragmentFunction) this.function, t);
                break;
            case 20:
                MeFragment.dispatchUserInfoResult((MeFragmentFunction) this.function, t);
                break;
            case 21:
                MeFragment.dispatchBindEmailResult((MeFragmentFunction) this.function, t);
                break;
            case 22:
                MeFragment.dispatchUserInfoError((MeFragmentFunction) this.function, t);
                break;
            case 23:
                MeFragment.dispatchCheckUpdateResult((MeFragmentFunction) this.function, t);
                break;
            case 24:
                MeFragment.dispatchCheckUpdateError((MeFragmentFunction) this.function, t);
                break;
            case 25:
                MeFragment.dispatchUnlockResult((MeFragmentFunction) this.function, t);
                break;
            case 26:
                MeFragment.dispatchUnlockError((MeFragmentFunction) this.function, t);
                break;
            case 27:
                MeFragment.dispatchBindEmailError((MeFragmentFunction) this.function, t);
                break;
            case 28:
                MeFragment.dispatchLoginResult((MeFragmentFunction) this.function, t);
                break;
            default:
                MeFragment.dispatchLoginError((MeFragmentFunction) this.function, t);
                break;
        }
    }
}
