/*
 * Loads a script engine from two unpacked module jars into a fresh module layer on top of the boot
 * layer. It first verifies that every module the engine module requires can be found. It then
 * resolves both modules, instantiates the engine factory reflectively from the new layer, and
 * evaluates a trivial script to prove the engine works before returning the factory.
 */
package io.nortevel.agent.nashorn;

import io.nortevel.agent.relocated.com.google.common.base.Function;

import java.io.File;
import java.lang.module.Configuration;
import java.lang.module.ModuleDescriptor;
import java.lang.module.ModuleFinder;
import java.util.Set;
import java.util.stream.Collectors;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;

public class NashornLoader {

    /**
     * Suffix appended to both artifact names passed to the unpacking function.
     */
    private static final String NASHORN_VERSION = "14.0.31.1";

    private NashornLoader() {
    }

    public static ScriptEngineFactory getScriptEngineFactory(Function<String, File> unpackDep) throws NashornUnavailableException {
        final ModuleFinder finder = ModuleFinder.of(
                unpackDep.apply("nashorn-" + NASHORN_VERSION).toPath(),
                unpackDep.apply("asm-" + NASHORN_VERSION).toPath());

        final ModuleLayer parent = ModuleLayer.boot();

        // Runs before resolution so that a missing dependency yields an error listing the missing
        // module names.
        throwOnMissingModules(finder, parent);

        // The finder is searched before the boot configuration's parent finders, with no
        // after-finder. The roots are the engine module and its asm module.
        final Configuration cf = parent.configuration()
                .resolve(ModuleFinder.compose(finder),
                        ModuleFinder.of(),
                        Set.of("io.nortevel.nashorn", "io.nortevel.nashorn.asm"));

        final ClassLoader scl = ClassLoader.getSystemClassLoader();
        // Both modules share one new class loader whose parent is the system class loader.
        final ModuleLayer layer = parent.defineModulesWithOneLoader(cf, scl);

        ScriptEngineFactory fac = null;
        try {
            // Uses the public no-argument constructor. Any reflective failure, such as a missing
            // class or constructor, becomes NashornUnavailableException.
            fac = (ScriptEngineFactory) layer
                    .findLoader("io.nortevel.nashorn")
                    .loadClass("io.nortevel.nashorn.api.scripting.NashornScriptEngineFactory")
                    .getDeclaredConstructor()
                    .newInstance();
        } catch (ReflectiveOperationException e) {
            throw new NashornUnavailableException("Cannot get to the engine factory", e);
        }

        final ScriptEngine scriptEngine = fac.getScriptEngine();
        checkNashornWorks(scriptEngine); // throws if Nashorn is not functional

        return fac;
    }

    private static void checkNashornWorks(ScriptEngine scriptEngine) throws NashornUnavailableException {
        Object eval = null;
        try {
            eval = scriptEngine.eval("1 + 1");
        } catch (ScriptException e) {
            throw new NashornUnavailableException("script exception evaluating '1 + 1'", e);
        }

        // The result must be an Integer equal to 2; for example a Double 2.0 would not match and
        // is reported as non-functional.
        if (!Integer.valueOf(2).equals(eval)) {
            throw new NashornUnavailableException("Nashorn is not functional: '1 + 1' returned " + eval);
        }
    }

    /**
     * Checks only the direct requires of io.nortevel.nashorn, each found in the boot layer or the
     * finder. E.g. requires a, b with only a found gives "b".
     */
    protected static void throwOnMissingModules(ModuleFinder finder, ModuleLayer parent) throws NashornUnavailableException {
        // Throws if the engine module itself is absent from the finder, before any requires are
        // examined.
        String missingModules = finder
                .find("io.nortevel.nashorn").orElseThrow(() -> new NashornUnavailableException("module io.nortevel.nashorn not found"))
                .descriptor().requires().stream()
                .map(ModuleDescriptor.Requires::name)
                .filter(name ->
                        parent.findModule(name).isEmpty()
                                && finder.find(name).isEmpty())
                .collect(Collectors.joining(", "));
        // An empty join means every required module was found.
        if (!missingModules.isEmpty()) {
            throw new NashornUnavailableException(
                    "Modules are missing in the boot layer. Add them with --add-module: " +
                            missingModules);
        }
    }
}
