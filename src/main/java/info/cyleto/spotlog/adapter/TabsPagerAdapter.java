/*
 * Supplies the pages for a tabbed pager: getItem builds a new fragment for positions 0 to 3, while
 * getCount caps how many positions the pager asks for, so with the default of three the DB page at
 * index 3 is never requested.
 */
package info.cyleto.spotlog.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import info.cyleto.spotlog.FragBook;
import info.cyleto.spotlog.FragDB;
import info.cyleto.spotlog.FragLog;
import info.cyleto.spotlog.FragNotePad;

public class TabsPagerAdapter extends FragmentPagerAdapter {

    int TabCount = 3 ;

    public TabsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Raising this to 4 exposes the DB page; the pager must be notified of the change before it
     * uses the new count.
     */
    public void SetTabCount (int aTabCunt) {
        TabCount = aTabCunt ;
    }

    @Override
    public Fragment getItem(int index) {

        Fragment F = null;

        switch (index) {
            case 0:
                F =  new FragNotePad() ;
                break;
            case 1:
                F = new FragBook() ;
                break;
            case 2:
                F = new FragLog() ;

                break;
            case 3:
                F = new FragDB() ;
                break;
        }

        // Indexes outside 0 to 3 match no case, so null is returned.
        return F;
    }

    @Override
    public int getCount() {
        return TabCount;
    }

}
