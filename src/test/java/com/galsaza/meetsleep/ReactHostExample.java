package com.galsaza.meetsleep;

import android.app.Activity;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Does React Native's part for the modules and no more: a ReactApplicationContext on the
 * application, a CatalystInstance stand-in for the JavaScript side whose RCTDeviceEventEmitter
 * prints each event, a resumed Activity, and the modules of NativeModulesPackage, initialized.
 * The tests start the same host. As an example it makes the calls given, as JavaScript would
 * ('quoted words' may hold spaces):
 * mvn -q test -Dtest=ReactHostExample -Dcalls="EDFMoudle.parseMSDataTime /tmp/in.json; JPushModule.getRegistrationID"
 */
@RunWith(RobolectricTestRunner.class)
public class ReactHostExample {
    final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final List<NativeModule> modules;
    /** Each event emitted to JavaScript: its name, then its data. */
    final List<Object[]> events = new ArrayList<>();

    public ReactHostExample() {
        MessageQueueThread thread = proxy(MessageQueueThread.class, (p, m, a) -> fallback(m));
        ReactQueueConfiguration queues = proxy(ReactQueueConfiguration.class, (p, m, a) -> thread);
        context.initializeWithInstance(proxy(CatalystInstance.class, (p, m, a) -> {
            if (m.getName().equals("getReactQueueConfiguration")) {
                return queues;
            }
            if (m.getName().equals("getJSModule")) {
                return proxy((Class<?>) a[0], (jsModule, emit, event) -> {
                    System.out.println("event " + event[0] + ": " + event[1]);
                    events.add(event);
                    return null;
                });
            }
            return fallback(m);
        }));
        context.onHostResume(activity);
        modules = new NativeModulesPackage().createNativeModules(context);
        for (NativeModule module : modules) {
            module.initialize();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    private static Object fallback(Method method) {
        return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
    }

    /**
     * Calls module.method as JavaScript does: arguments go to the parameters in turn, a word turned
     * into the parameter's type ("null" is null), and each Callback parameter gets one that prints
     * which callback it is. Returns the callbacks' answers: each the callback's name, then its values.
     */
    List<Object[]> call(String moduleName, String methodName, Object... args) throws Exception {
        for (NativeModule module : modules) {
            for (Method method : module.getClass().getDeclaredMethods()) {
                if (module.getName().equals(moduleName) && method.getName().equals(methodName)
                        && method.isAnnotationPresent(ReactMethod.class)) {
                    List<Object[]> answers = new ArrayList<>();
                    Parameter[] parameters = method.getParameters();
                    Object[] values = new Object[parameters.length];
                    int next = 0;
                    for (int i = 0; i < parameters.length; i++) {
                        String name = parameters[i].getName();
                        values[i] = parameters[i].getType() == Callback.class
                                ? (Callback) answer -> {
                                    System.out.println(name + " " + Arrays.deepToString(answer));
                                    List<Object> named = new ArrayList<>(Arrays.asList(answer));
                                    named.add(0, name);
                                    answers.add(named.toArray());
                                }
                                : value(args[next++], parameters[i].getType());
                    }
                    method.setAccessible(true);
                    method.invoke(module, values);
                    return answers;
                }
            }
        }
        throw new NoSuchMethodException(moduleName + "." + methodName);
    }

    private static Object value(Object arg, Class<?> type) {
        if (!(arg instanceof String) || type == String.class) {
            return "null".equals(arg) ? null : arg;
        }
        return type == int.class ? (Object) Integer.parseInt((String) arg) : Boolean.parseBoolean((String) arg);
    }

    @Test
    public void run() throws Exception {
        for (String line : System.getProperty("calls", "").split(";")) {
            List<Object> words = new ArrayList<>();
            Matcher word = Pattern.compile("'([^']*)'|(\\S+)").matcher(line);
            while (word.find()) {
                words.add(word.group(1) != null ? word.group(1) : word.group(2));
            }
            if (words.isEmpty()) {
                continue;
            }
            System.out.println("> " + line.trim());
            String[] target = ((String) words.get(0)).split("\\.");
            call(target[0], target[1], words.subList(1, words.size()).toArray());
        }
        System.out.println("requested orientation: " + activity.getRequestedOrientation());
    }
}
