/*
 * Hosts the app's screens in one fragment container and lends them shared services: the injected
 * UserRepository, the MainActivityViewModel, toasts, a loading spinner and keyboard hiding. On a
 * fresh launch onCreate shows MainFragment and swaps in HomeFragment if the repository reports a
 * stored "login" row. Screens change through three helpers that differ in whether the old screen
 * is replaced or kept under the new one, and in whether Back can return to it. Back is first
 * checked against the view model's flag, so the home screen can take it before the activity does.
 */
package com.caltaria;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.caltaria.controller.dagger.DaggerUserComponent;
import com.caltaria.controller.dagger.UserModule;
import com.caltaria.controller.jetpack.User;
import com.caltaria.controller.jetpack.UserRepository;
import com.caltaria.ui.main.HomeFragment;
import com.caltaria.ui.main.MainFragment;

import javax.inject.Inject;

public class MainActivity extends AppCompatActivity {

    /**
     * Filled by the Dagger component in onCreate and null before that, so the inject call has to
     * come before anything reads it.
     */
    @Inject
    UserRepository userRepository;

    /**
     * Obtained through ViewModelProviders for this activity, so the same instance comes back after
     * a configuration change; getViewModel hands it to the screens.
     */
    private MainActivityViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The module is given this activity, and injection has to come before the getUser call
        // below, which reads the injected field.
        DaggerUserComponent.builder().userModule(new UserModule(this)).build().inject(this);
        viewModel = ViewModelProviders.of(this).get(MainActivityViewModel.class);

        // After a configuration change the FragmentManager restores the shown fragments itself, so
        // the start screen and the login check run only on a fresh launch.
        if (savedInstanceState == null) {
            changeFragment2(new MainFragment(), "MainFragment");
            // A stored login row skips the welcome screen; only the first value counts.
            final LiveData<User> login = userRepository.getUser("login");
            login.observe(this, new Observer<User>() {
                @Override
                public void onChanged(User user) {
                    // Inside the anonymous class, this is the Observer and not the activity, so
                    // exactly this observer is detached and later changes to the login row no
                    // longer switch screens.
                    login.removeObserver(this);
                    // A null value means no stored login, which leaves MainFragment in place.
                    if (user != null) {
                        changeFragment2(new HomeFragment(), "HomeFragment");
                    }
                }
            });
        }
    }

    public UserRepository getUserRepository() {
        return userRepository;
    }

    public MainActivityViewModel getViewModel() {
        return viewModel;
    }

    /** Replaces the screen; Back returns to the previous one. */
    public void changeFragment(Fragment fragment, String tag) {
        // The tag names both the fragment and its back-stack entry.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameLayout_main_activity_1, fragment, tag).addToBackStack(tag).commit();
    }

    /** Replaces the screen and forgets the screens before it. */
    public void changeFragment2(Fragment fragment, String tag) {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry. The pop is queued before the
        // replace below, so it runs first, and the replace adds no entry, so Back on the new
        // screen reaches the activity itself.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameLayout_main_activity_1, fragment, tag).commit();
    }

    /** Lays the screen over the current one, which keeps its state; Back removes it. */
    public void changeFragment3(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.frameLayout_main_activity_1, fragment, tag).addToBackStack(tag).commit();
    }

    public void popUp(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void startLoading() {
        findViewById(R.id.progressBar_main_activity_2).setVisibility(View.VISIBLE);
    }

    public void stopLoading() {
        findViewById(R.id.progressBar_main_activity_2).setVisibility(View.GONE);
    }

    public void hideKeyboard() {
        View focus = getCurrentFocus();
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // When no view has focus, the decor view's window token is used, so getWindowToken is
        // never called on null; 0 passes no hide flags.
        manager.hideSoftInputFromWindow((focus != null ? focus : getWindow().getDecorView()).getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        // Back on the home screen's second or third tab goes to its first tab.
        if (viewModel.getBackstackFlag()
                && getSupportFragmentManager().findFragmentById(R.id.frameLayout_main_activity_1) instanceof HomeFragment) {
            // findFragmentById yields the fragment most recently added to the container, so a
            // screen laid over home with changeFragment3 is still popped normally while the flag
            // is set. Here nothing is popped; the view model's LiveData fires instead.
            viewModel.setBackToHome();
        } else {
            // With no back-stack entry left, as after changeFragment2, this finishes the activity.
            super.onBackPressed();
        }
    }
}
