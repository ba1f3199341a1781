/*
 * An activity whose two BaseActivity setup hooks are left empty.
 */
package com.lannonia.talrolor;

public class RoutesActivity extends BaseActivity {

    @Override
    public void initMechanics() {

    }

    @Override
    public void initUI() {

    }
}
