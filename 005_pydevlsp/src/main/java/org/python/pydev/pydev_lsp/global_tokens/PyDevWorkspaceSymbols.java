/*
 * Answers workspace symbol queries in two ways for one source of indexed tokens.
 * computeSymbolsFromIInfos matches each indexed token by name and module, resolves its definitions
 * through AnalysisPlugin, and reports each resolved location as a SymbolInformation, separately
 * listing tokens whose definition lookup failed. computeSymbolsFromModuleNames instead finds the
 * modules manager behind the token info and reports each matching module file as a package symbol.
 * Both stop early and return what they have when the monitor is cancelled.
 */
package org.python.pydev.pydev_lsp.global_tokens;

import com.python.pydev.analysis.AnalysisPlugin;
import com.python.pydev.analysis.additionalinfo.AbstractAdditionalTokensInfo;
import com.python.pydev.analysis.additionalinfo.AdditionalProjectInterpreterInfo;
import com.python.pydev.analysis.additionalinfo.AdditionalSystemInterpreterInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeSet;

import org.eclipse.core.resources.IProject;
import org.eclipse.ls.core.CancellableProgressMonitor;
import org.eclipse.ls.core.LSPLog;
import org.eclipse.ls.core.search.SearchPattern;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.SymbolKind;
import org.python.pydev.ast.item_pointer.ItemPointer;
import org.python.pydev.core.ICodeCompletionASTManager;
import org.python.pydev.core.ICompletionState;
import org.python.pydev.core.IInfo;
import org.python.pydev.core.IInterpreterInfo;
import org.python.pydev.core.IModulesManager;
import org.python.pydev.core.IPythonNature;
import org.python.pydev.core.ModulesKey;
import org.python.pydev.plugin.nature.PythonNature;
import org.python.pydev.pydev_lsp.StructureTranslationUtilities;
import org.python.pydev.pydev_lsp.completions.ConvertCompletionsToLSP;
import org.python.pydev.shared_core.string.FastStringBuffer;
import org.python.pydev.shared_core.string.StringUtils;
import org.python.pydev.shared_core.structure.LinkedListWarningOnSlowOperations;

public class PyDevWorkspaceSymbols {

    /**
     * Result of computeSymbolsFromIInfos: symbols found, and tokens whose definition lookup
     * reported failure; a token can appear in both if its lookup still added pointers.
     */
    public static class SymbolInformationInfo {
        public List<SymbolInformation> symbols = new LinkedListWarningOnSlowOperations<>();
        public List<IInfo> notComputed = new LinkedListWarningOnSlowOperations<>();
    }

    public static SymbolInformationInfo computeSymbolsFromIInfos(String query, CancellableProgressMonitor monitor,
            ICompletionState completionCache, IPythonNature pythonNature,
            List<ItemPointer> pointers,
            ICodeCompletionASTManager astManager, AbstractAdditionalTokensInfo additionalInfo) {
        SymbolInformationInfo retInfo = new SymbolInformationInfo();

        SearchPattern searchPattern = new SearchPattern();
        searchPattern.setPattern(query);

        // Copied into a TreeSet, so tokens are visited in their natural order and ones comparing
        // equal are visited once.
        Collection<IInfo> allTokens = new TreeSet<IInfo>(additionalInfo.getAllTokens());
        FastStringBuffer buf = new FastStringBuffer();

        for (IInfo iInfo : allTokens) {
            String name = iInfo.getName();
            if (name != null && !name.isEmpty()) {
                String declaringModuleName;
                // The match text is the name followed directly by the qualified module name with
                // no separator; for example name foo, module pkg.mod and path Cls give
                // foopkg.mod.Cls.
                buf.clear().append(name);
                declaringModuleName = iInfo.getDeclaringModuleName();
                if (declaringModuleName != null) {
                    if (iInfo.getPath() != null && !iInfo.getPath().isEmpty()) {
                        declaringModuleName = StringUtils.join(".", declaringModuleName, iInfo.getPath());
                    }
                    buf.append(declaringModuleName);
                }

                if (!searchPattern.matches(buf.toString())) {
                    continue;
                }
                // pointers is a caller-owned scratch list, cleared for each matching token and
                // left holding the last token's pointers on return.
                pointers.clear();

                boolean isDefinitionAvailable = AnalysisPlugin.getDefinitionFromIInfo(pointers, astManager, pythonNature,
                        iInfo, completionCache, false, false);
                // A failed lookup is recorded but not skipped, so any pointers it did add are
                // still reported below.
                if (!isDefinitionAvailable) {
                    retInfo.notComputed.add(iInfo);
                }

                for (ItemPointer pointer : pointers) {
                    Location location = StructureTranslationUtilities.toLocation(pointer);
                    if (location != null) {

                        // The container name is the module name with the path joined on, or null
                        // when the token has no declaring module.
                        retInfo.symbols.add(new SymbolInformation(name,
                                ConvertCompletionsToLSP.getSymbolKind(iInfo.getType()), location,
                                declaringModuleName));
                    }
                }

                // Cancellation is only checked after a matched token, so runs of non-matching
                // tokens are walked without checking.
                if (monitor.isCanceled()) {
                    return retInfo;
                }
            }
        }
        return retInfo;
    }

    public static List<SymbolInformation> computeSymbolsFromModuleNames(String query,
            CancellableProgressMonitor monitor,
            AbstractAdditionalTokensInfo additionalInfo) {
        List<SymbolInformation> ret = new ArrayList<>();

        // Any exception while locating the manager is logged and treated like no manager, which,
        // like an info of another type, yields an empty list.
        Object modulesManager = null;
        try {
            if (additionalInfo instanceof AdditionalProjectInterpreterInfo) {
                AdditionalProjectInterpreterInfo projectInterpreterInfo = (AdditionalProjectInterpreterInfo) additionalInfo;
                IProject project = projectInterpreterInfo.getProject();
                PythonNature nature = PythonNature.getPythonNature(project);
                if (nature != null) {
                    ICodeCompletionASTManager tempAstManager = nature.getAstManager();
                    if (tempAstManager != null) {
                        modulesManager = tempAstManager.getModulesManager();
                    }
                }

            } else if (additionalInfo instanceof AdditionalSystemInterpreterInfo) {
                AdditionalSystemInterpreterInfo systemInterpreterInfo = (AdditionalSystemInterpreterInfo) additionalInfo;
                IInterpreterInfo defaultInterpreterInfo = systemInterpreterInfo.getManager()
                        .getDefaultInterpreterInfo(false);
                modulesManager = defaultInterpreterInfo.getModulesManager();
            }
        } catch (Exception e) {
            LSPLog.log(e);
        }
        if (modulesManager == null) {
            return ret;
        }

        SearchPattern searchPattern = new SearchPattern();
        searchPattern.setPattern(query);

        // Queried with an empty prefix; each returned key is then matched by its name alone.
        SortedMap<ModulesKey, ModulesKey> allDirectModulesStartingWith = ((IModulesManager) modulesManager)
                .getAllDirectModulesStartingWith("");
        Collection<ModulesKey> values = allDirectModulesStartingWith.values();
        for (ModulesKey modulesKey : values) {
            File file = modulesKey.file;
            // Keys without a file cannot form a location and are skipped.
            if (file == null) {
                continue;
            }
            Position pos = new Position();
            Range range = new Range(pos, pos);

            if (!searchPattern.matches(modulesKey.name)) {
                continue;
            }

            // Each module is reported as a package with an empty container name, located by the
            // file's URI.
            ret.add(new SymbolInformation(modulesKey.name, SymbolKind.Package,
                    new Location(file.toURI().toString(), range),
                    ""));
            if (monitor.isCanceled()) {
                return ret;
            }
        }

        return ret;
    }

}
