// Stand-in for the outside third-party sign-in SDKs (a platform's own login) and for the game's entry module that
// opens the third-party login page. A platform signs in the player it was given, answering its user id and a token
// it makes, or refuses when told to; the entry module keeps every open it receives.
package com.ixriza.sdk.stub;

import android.app.Activity;

import com.ixriza.sdk.service.provider.EntryProviderService;
import com.ixriza.sdk.user.base.AbsThirdPartyUserInstance;
import com.ixriza.sdk.user.base.UserInstanceManager;

import global.framework.base.engine.bridge.ProviderLocator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ThirdPartySignIn extends AbsThirdPartyUserInstance {

    private static final AtomicInteger TOKENS = new AtomicInteger();

    private final String platform;
    private volatile String playerId;

    private ThirdPartySignIn(String platform) {
        this.platform = platform;
    }

    /** Registers the platform's sign-in with the user center, signing in {@code playerId} (null: refuses). */
    public static ThirdPartySignIn install(String platform, String playerId) {
        ThirdPartySignIn signIn = new ThirdPartySignIn(platform);
        signIn.playerId = playerId;
        UserInstanceManager.getInstance().registerUserInstance(signIn);
        return signIn;
    }

    @Override
    public String getName() {
        return platform;
    }

    @Override
    protected void signIn(Activity activity, SignInCallback callback) {
        String player = playerId;
        if (player == null) {
            callback.onSignInFailed(new IllegalStateException(platform + " sign-in refused"));
        } else {
            callback.onSignedIn(player, platform + "-token-" + TOKENS.incrementAndGet());
        }
    }

    /** The game's entry module: keeps whether each open of the third-party login page was a logout. */
    public static class Entry implements EntryProviderService {
        public final List<Boolean> opened = new CopyOnWriteArrayList<>();

        public static Entry register() {
            Entry entry = new Entry();
            ProviderLocator.register(EntryProviderService.class, entry);
            return entry;
        }

        @Override
        public void openThirdPartyLoginActivity(boolean isLogout) {
            opened.add(isLogout);
        }
    }
}
