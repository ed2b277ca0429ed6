/*
 * Shows three pages in a ViewPager and keeps it in sync with a TabLayout in both directions. It
 * tells the activity's view model whether the first page is showing and returns to the first tab
 * on the back-to-home signal. All wiring happens in onActivityCreated, after onCreateView has
 * inflated the layout, so view!! is set.
 */
package com.caltaria.ui.main

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.caltaria.MainActivity
import com.caltaria.R
import com.caltaria.controller.ScreenSlidePagerAdapter

class HomeFragment : Fragment() {

    companion object {
        fun newInstance() = HomeFragment()
    }

    private lateinit var viewModel: HomeViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.home_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(HomeViewModel::class.java)
        // childFragmentManager is used because the pages are nested inside this fragment.
        val adapter = ScreenSlidePagerAdapter(childFragmentManager)
        // Insertion order fixes page positions: 0 is TemplateFragment, then archives, then
        // settings. onPageSelected and the back-to-home handler depend on position 0.
        adapter.addFragment(TemplateFragment())
        adapter.addFragment(ArchivesFragment())
        adapter.addFragment(SettingFragment())
        view!!.findViewById<ViewPager>(R.id.viewPager_home_fragment_3).adapter = adapter
        // Tab clicks move the pager, and page swipes move the tab indicator. Without either
        // listener the two drift apart.
        view!!.findViewById<TabLayout>(R.id.tabLayout_home_fragment_2).addOnTabSelectedListener(
            TabLayout.ViewPagerOnTabSelectedListener(view!!.findViewById(R.id.viewPager_home_fragment_3))
        )
        view!!.findViewById<ViewPager>(R.id.viewPager_home_fragment_3).addOnPageChangeListener(
            TabLayout.TabLayoutOnPageChangeListener(view!!.findViewById(R.id.tabLayout_home_fragment_2))
        )

        view!!.findViewById<ViewPager>(R.id.viewPager_home_fragment_3)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                override fun onPageSelected(position: Int) {
                    // The flag is false only on page 0 and true on every other page.
                    if (position == 0)
                        (activity as MainActivity).getViewModel().setBackstackFlag(false)
                    else
                        (activity as MainActivity).getViewModel().setBackstackFlag(true)
                }
            })

        (activity as MainActivity).getViewModel().getBackToHomeListener().observe(this, Observer {
            // Null or false is ignored. Selecting tab 0 moves the pager, which calls
            // onPageSelected(0) and clears the backstack flag.
            if (it != null && it)
                view!!.findViewById<TabLayout>(R.id.tabLayout_home_fragment_2).getTabAt(0)!!
                    .select()
        })


    }

}
