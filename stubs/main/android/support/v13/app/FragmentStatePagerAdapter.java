/*
 * Stand-in for android.support.v13.app.FragmentStatePagerAdapter (support-v13), which no registry
 * here serves. Written from its callers: FlightBankActivity's SectionsPagerAdapter (getItem,
 * getCount, isViewFromObject) and support-v4 r7's ViewPager, which calls the ViewGroup variants
 * of startUpdate, instantiateItem, destroyItem, setPrimaryItem and finishUpdate. Pages are
 * android.app fragments: each one is added to the pager when it is needed and removed when the
 * pager lets it go; no page state is kept in between.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {

	private final FragmentManager mFragmentManager;
	private FragmentTransaction mCurTransaction;
	private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
	private Fragment mCurrentPrimaryItem;

	public FragmentStatePagerAdapter(FragmentManager fm) {
		mFragmentManager = fm;
	}

	/**
	 * The fragment shown at position; called whenever that page is not held.
	 */
	public abstract Fragment getItem(int position);

	/**
	 * The page's fragment, kept while the pager holds it; a new one is added to the pager
	 * (committed in finishUpdate). A fragment the FragmentManager restored under the page's tag
	 * is taken over instead.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = position < mFragments.size() ? mFragments.get(position) : null;
		if (fragment != null)
			return fragment;
		String tag = "pager:" + container.getId() + ":" + position;
		fragment = mFragmentManager.findFragmentByTag(tag);
		if (fragment == null) {
			fragment = getItem(position);
			if (mCurTransaction == null)
				mCurTransaction = mFragmentManager.beginTransaction();
			mCurTransaction.add(container.getId(), fragment, tag);
		}
		fragment.setMenuVisibility(fragment == mCurrentPrimaryItem);
		while (mFragments.size() <= position)
			mFragments.add(null);
		mFragments.set(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (mCurTransaction == null)
			mCurTransaction = mFragmentManager.beginTransaction();
		// The fragment's state is dropped here, unlike support-v13, which saves and restores it.
		mCurTransaction.remove(fragment);
		if (position < mFragments.size())
			mFragments.set(position, null);
		if (fragment == mCurrentPrimaryItem)
			mCurrentPrimaryItem = null;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment != mCurrentPrimaryItem) {
			if (mCurrentPrimaryItem != null)
				mCurrentPrimaryItem.setMenuVisibility(false);
			// Only menu visibility is set; support-v13 also sets the user-visible hint.
			if (fragment != null)
				fragment.setMenuVisibility(true);
			mCurrentPrimaryItem = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (mCurTransaction != null) {
			mCurTransaction.commitNowAllowingStateLoss();
			mCurTransaction = null;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

}
