/*
 * Lists the issues fixed by the newest available patch and the newest hotfix, prints them with the
 * product version, and copies the list to the system clipboard. Patches come from the context's
 * provider through PatchService, and "newest" means the largest number formed from the digits in a
 * patch name. An out-of-date tool or a name that cannot be parsed ends the command with
 * CommandException.
 */
package com.liferay.patching.tool.commands;

import com.liferay.patching.tool.error.command.CommandException;
import com.liferay.patching.tool.error.patches.PatchingToolIsOutDatedException;
import com.liferay.patching.tool.patches.Hotfix;
import com.liferay.patching.tool.patches.Patch;
import com.liferay.patching.tool.patches.provider.PatchProvider;
import com.liferay.patching.tool.product.LiferayProduct;
import com.liferay.patching.tool.service.PatchService;
import com.liferay.patching.tool.service.ServiceRegistry;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FixedIssuesCommand extends BaseCommand {

    public void execute() {
        try {
            PatchProvider patchProvider = ctx.getPatchProvider();

            LiferayProduct liferayProduct = ctx.getLiferayProduct();

            Set<Patch> availablePatches =
                    patchProvider.getAvailablePatches(ctx);

            PatchService patchService = ServiceRegistry.getPatchService();

            Set<Patch> patches = patchService.getPatchList(availablePatches);

            // An empty patch list logs a message and returns without printing the list or touching
            // the clipboard.
            if (patches.isEmpty()) {
                _log.info("There is no patch in the patches folder");

                return;
            }

            // The LinkedHashSet drops issues that both patches list and keeps first-seen order, so
            // patch issues come before hotfix issues.
            Set<String> fixedIssues = new LinkedHashSet<>();
            List<Patch> hotfixes = new ArrayList<>();

            // Only digits are kept: a name like "a-12-b3" compares as 123. A name with no digits,
            // or with digits beyond int range, throws NumberFormatException.
            Comparator<Patch> comparator = Comparator.comparingInt(
                    o -> Integer.parseInt(
                            o.getName().replaceAll("[^0-9]+", "")));

            Stream<Patch> patchStream = patches.stream();

            // The filter moves hotfixes into the hotfixes list as a side effect. Because max
            // visits every element, that list is complete before it is used below.
            Optional<Patch> patch = patchStream.filter(p -> {
                if (p instanceof Hotfix) {
                    hotfixes.add(p);

                    return false;
                }

                return true;
            }).max(comparator);

            String version = liferayProduct.getVersion();


            if (patch.isPresent()) {
                Patch found = patch.get();

                fixedIssues.addAll(found.getFixedIssues());
            }

            if (!hotfixes.isEmpty()) {
                Stream<Patch> hotfixStream = hotfixes.stream();

                // The emptiness check above means max always finds a value here.
                Patch hotfix = hotfixStream.max(comparator).get();

                fixedIssues.addAll(hotfix.getFixedIssues());
            }

            System.out.println(" * Base version: " + version);

            System.out.println(fixedIssues);

            // The clipboard gets the set's toString form, for example "[A, B]", which is the same
            // text printed above.
            String toCopy = fixedIssues.toString();
            String copiedVersion = String.valueOf(version);

            Transferable stringSelection = new StringSelection(toCopy);
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Clipboard clipboard = toolkit.getSystemClipboard();
            clipboard.setContents(stringSelection, null);

            System.out.println("The " + copiedVersion + " list has been copied to the clipboard.");
        } catch (PatchingToolIsOutDatedException ptiode) {
            throw new CommandException(ptiode);
        } catch (NumberFormatException nfe) {
            throw new CommandException(nfe);
        }
    }

    private static Logger _log =
            LogManager.getLogger(FixedIssuesCommand.class);

}
