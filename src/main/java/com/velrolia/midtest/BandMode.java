/*
 * Gives BandModeTest the bandmode XML resource and test id 2 through its preset hooks.
 */
package com.velrolia.midtest;

public class BandMode extends BandModeTest {
	
    @Override
    protected void presetXmlId() {
        setXmlId(R.xml.bandmode);
    }
    
    @Override
    protected void presetTestId() {
        setTestId(2);
    }
    
}
