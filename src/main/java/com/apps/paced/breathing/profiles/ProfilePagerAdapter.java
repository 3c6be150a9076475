/*
 * Loads every profile from AppSettings into memory and serves them to a ViewPager as
 * ProfileFragments, one page per name in the store's order. reloadProfiles runs at construction
 * and on each notifyDataSetChanged, and replaces the names, the profile map and the fragment cache
 * under the write lock. Some name reads take the read lock. instantiateItem fills a cache from
 * position to fragment and destroyItem empties it, which lets createFragment return the live
 * fragment that ProfilePager measures. getItemPosition returns POSITION_NONE so every data change
 * rebuilds all pages.
 */
package com.apps.paced.breathing.profiles;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.apps.paced.breathing.util.AppSettings;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Adapter that handles reading user profiles
 *
 * Wraps ProfileFragments so they can be displayed to the user
 */
public final class ProfilePagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Array order defines page positions.
     */
    private String[] profileNames;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock readLock;
    private final ReentrantReadWriteLock.WriteLock writeLock;
    private AppSettings store;
    /**
     * Maps a name to its Profile; if a name repeats, the later load replaces the earlier one and
     * both positions show it.
     */
    private final HashMap profilesByName = new HashMap();
    /**
     * Maps a position to the fragment the pager currently holds there.
     */
    private final SparseArray fragmentCache = new SparseArray();

    public ProfilePagerAdapter(final FragmentManager fm, final AppSettings store) {
        super(fm);
        this.store = store;
        readLock = lock.readLock();
        writeLock = lock.writeLock();
        reloadProfiles();
    }

    private void reloadProfiles() {
        writeLock.lock();
        profileNames = store.getProfileNames();
        profilesByName.clear();
        // Cached fragments are dropped because the same position may now refer to a different
        // profile.
        fragmentCache.clear();
        for (String name : profileNames) {
            profilesByName.put(name, store.loadProfile(name));
        }
        writeLock.unlock();
    }

    public final int indexOfName(String name) {
        // Returns the first match, or -1 when the name is absent or null.
        int num = -1;
        for (int i = 0; i < profileNames.length; i++) {
            if (profileNames[i].equals(name)) {
                num = i;
                break;
            }
        }
        return num;
    }

    public final ProfileFragment createFragment(final int position) {
        // Returns null for a position outside the name list.
        if (position >= 0 && position < profileNames.length) {

            // A cache hit is returned as is. A miss builds a fresh fragment carrying the Profile
            // under "profile", and it is cached only once instantiateItem adds it.
            ProfileFragment fragment = (ProfileFragment) fragmentCache.get(position);
            if (fragment == null) {
                readLock.lock();
                final String name = profileNames[position];
                final Profile profile = (Profile) profilesByName.get(name);
                readLock.unlock();
                fragment = new ProfileFragment();
                Bundle b = new Bundle();
                b.putParcelable("profile", profile);
                fragment.setArguments(b);

            }
            return fragment;

        } else {
            return null;
        }
    }

    public final String getProfileName(final int position) {
        if((position >= 0) && position < profileNames.length) {
            return profileNames[position];
        } else {
            return null;
        }
    }

    public final Profile getProfile(final int index) {
        if((index >= 0) && index < profileNames.length) {
            return ((Profile) profilesByName.get(profileNames[index]));
        } else {
            return null;
        }
    }

    @Override
    public final void destroyItem(final ViewGroup container, final int position, final Object object) {
        // Clears the cache entry so createFragment stops returning a fragment the pager has
        // released.
        fragmentCache.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public final int getCount() {
        int length;
        readLock.lock();
        length = profileNames.length;
        readLock.unlock();
        return length;
    }

    @Override
    public final Fragment getItem(int position) {
        return createFragment(position);
    }

    @Override
    public final int getItemPosition(final Object object) {
        // Treating every page as gone makes the pager recreate each fragment after a reload, so
        // pages show the reloaded profiles.
        return POSITION_NONE;
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        String title = null;
        if((position >= 0) && position < profileNames.length) {
            readLock.lock();
            title = profileNames[position];
            readLock.unlock();
        }
        return title;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // super returns the fragment already held for this position or one made by getItem.
        ProfileFragment instance = (ProfileFragment) super.instantiateItem(container, position);
        fragmentCache.put(position, instance);
        return instance;
    }

    @Override
    public final void notifyDataSetChanged() {
        // Reloads first so the pager sees the new count and titles when super notifies it.
        reloadProfiles();
        super.notifyDataSetChanged();
    }
}
