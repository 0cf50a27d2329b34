// Stand-in for the ad SDK's callback interface (the real "CMS" SDK is the maker's own and is not
// served by any registry). It declares the callbacks the app receives.
package com.cms;

public interface CMSCallback {
    void cmsStarted();

    void optionsReady();

    void nativeAvaiableForActionID(String actionID);

    void nativeDidClick(String actionID);

    void takeoverADhiddenForActionID(String actionID);

    void startInterstitialAvaiableForActionID(String actionID);

    void startInterstitialUnavaiableForActionID(String actionID);
}
