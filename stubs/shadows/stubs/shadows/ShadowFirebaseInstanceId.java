package stubs.shadows;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;
import com.google.firebase.heartbeatinfo.HeartBeatInfo;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.iid.zzao;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.platforminfo.UserAgentPublisher;
import java.util.UUID;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for Firebase instance ids, which cannot run here: the real one needs an initialized
 * FirebaseApp and asks the FCM backend for a token. getInstance needs no FirebaseApp, and
 * getInstanceId succeeds with the token a test set with setToken, or else with one made once per
 * JVM.
 */
@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {
    private static final String JVM_ID = UUID.randomUUID().toString();
    private static final String JVM_TOKEN = "token-" + UUID.randomUUID();
    private static FirebaseInstanceId instance;

    static final class State { String token; }

    /** Sets the token getInstanceId reports for the rest of the test (null: the per-JVM token). */
    public static void setToken(String token) {
        PerTest.get(State.class, State::new).token = token;
    }

    /** The innermost constructor, which would need a FirebaseApp; the instance keeps no state. */
    @Implementation
    protected void __constructor__(FirebaseApp app, zzao metadata, Executor first, Executor second, Subscriber subscriber,
                                   UserAgentPublisher publisher, HeartBeatInfo heartBeat, FirebaseInstallationsApi installations) {
    }

    /**
     * The real method returns the default FirebaseApp's instance; this builds one object with all
     * constructor arguments null and returns it to every caller for the rest of the JVM, across
     * tests.
     */
    @Implementation
    protected static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = ReflectionHelpers.callConstructor(FirebaseInstanceId.class,
                    ClassParameter.from(FirebaseApp.class, null), ClassParameter.from(zzao.class, null),
                    ClassParameter.from(Executor.class, null), ClassParameter.from(Executor.class, null),
                    ClassParameter.from(Subscriber.class, null),
                    ClassParameter.from(UserAgentPublisher.class, null), ClassParameter.from(HeartBeatInfo.class, null),
                    ClassParameter.from(FirebaseInstallationsApi.class, null));
        }
        return instance;
    }

    /**
     * The task is already complete, unlike the real one, which waits on the backend and can fail.
     */
    @Implementation
    protected Task<InstanceIdResult> getInstanceId() {
        String set = PerTest.get(State.class, State::new).token;
        String token = set != null ? set : JVM_TOKEN;
        return Tasks.forResult(new InstanceIdResult() {
            @Override public String getId() { return JVM_ID; }
            @Override public String getToken() { return token; }
        });
    }
}
