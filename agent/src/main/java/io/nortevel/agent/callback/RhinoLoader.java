/*
 * Loads the Rhino JavaScript engine and its javax.script wrapper from jars bundled inside the
 * agent. It uses a dedicated URLClassLoader that is created on first use and then shared. Both
 * public accessors obtain that loader, load a class by name through it and call its no-argument
 * constructor, turning any reflection failure into IllegalStateException.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.util.NestedJar;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;

public class RhinoLoader {

    /**
     * Selects the bundled jar resources by name, so it must match the jar names packed with the
     * agent.
     */
    private static final String RHINO_VERSION = "1.7.7.2";

    /**
     * Guarded by the synchronized getCl; it stays null until both jars unpack, so a failed attempt
     * is retried on the next call.
     */
    private static ClassLoader cl = null;

    private RhinoLoader() {
    }

    private static synchronized ClassLoader getCl() {
        if (cl != null) {
            return cl;
        }

        try {
            URL rhino = unpackDependency("rhino-" + RHINO_VERSION);
            URL wrapper = unpackDependency("rhino-js-engine-" + RHINO_VERSION);

            // With the system class loader as parent, classes outside the two jars, including
            // javax.script, resolve from the system loader.
            cl = new URLClassLoader(
                    new URL[]{
                            rhino,
                            wrapper},
                    ClassLoader.getSystemClassLoader());

        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

        return cl;
    }

    public static ScriptEngine getScriptEngine() {
        ClassLoader cl = getCl();
        try {

            // Passing true initializes the class on load; the cast to ScriptEngine works because
            // that interface resolves through the shared parent loader.
            Class<?> engineClass = Class.forName(
                    "com.sun.phobos.script.javascript.RhinoScriptEngine",
                    true, cl);
            Constructor<?> constructor = engineClass.getConstructor();
            return (ScriptEngine) constructor.newInstance();
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ScriptEngineFactory getScriptEngineFactory() {
        ClassLoader cl = getCl();
        try {

            Class<?> engineClass = Class.forName(
                    "com.sun.phobos.script.javascript.RhinoScriptEngineFactory",
                    true, cl);
            Constructor<?> constructor = engineClass.getConstructor();
            return (ScriptEngineFactory) constructor.newInstance();
        } catch (ClassNotFoundException | InvocationTargetException | InstantiationException | IllegalAccessException | NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    private static URL unpackDependency(String name) throws IOException {
        String path = String.format("io/nortevel/agent/resources/%s.jar_", name);
        return NestedJar.unpackDependency(path, name).toURI().toURL();
    }
}
