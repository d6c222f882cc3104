/*
 * Callbacks that fragments use on their host for navigation, title, selection, locking and logout.
 */
package pw.com.miralia.listener;

import android.support.v4.app.Fragment;

public interface HomeListener {
    void changeFragment(Fragment fragment, String tag);

    void changeFragmentBack(Fragment fragment, String tag);

    void logout();

    void lock();

    void unlock();

    void setTitle(String title);

    void setSelected(int value);
}
