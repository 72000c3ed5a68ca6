package com.dradevio.quarorix.setup.manual;

/**
 * Last manual setup step before the Wi-Fi credentials are sent, reached from SetupActivityManualTwo
 * and SetupActivityManualFive: the same screen as SetupActivityManualOne, carrying the auth and
 * device data on to SetupActivityManualLogin.
 */
public class SetupActivityManualSix extends SetupActivityManualOne {

    @Override
    protected Class<?> nextStep() {
        return SetupActivityManualLogin.class;
    }
}
