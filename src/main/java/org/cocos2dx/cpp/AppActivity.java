/*
 * Concrete game activity; its app name comes from the app_name string resource.
 */
package org.cocos2dx.cpp;

public class AppActivity extends BaseAppActivity {

    @Override
    public String getAppName() {
        return getString(R.string.app_name);
    }
}
