/*
 * Prints the database index changes that installable patches would make. For each patch it reads
 * indexes/add.indexes.sql and indexes/remove.indexes.sql from the patch ZIP and turns removal
 * statements into drops. It then renders each script twice: once for MySQL and MariaDB, where
 * string columns in an index get a length limit, and once for other databases, where the length
 * markers are removed. It logs both renders, or just one if they match.
 */
package com.liferay.patching.tool.commands;

import com.liferay.patching.tool.constants.PatchStatus;
import com.liferay.patching.tool.error.command.CommandException;
import com.liferay.patching.tool.error.patches.PatchingToolIsOutDatedException;
import com.liferay.patching.tool.patches.Patch;
import com.liferay.patching.tool.patches.provider.PatchProvider;
import com.liferay.patching.tool.service.PatchService;
import com.liferay.patching.tool.service.ServiceRegistry;
import com.liferay.patching.tool.util.OutputUtil;
import com.liferay.tools.patching.util.StringUtil;
import com.liferay.patching.tool.util.ZipUtil;

import java.io.IOException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IndexInfoCommand extends BaseCommand {
    @Override
    public void execute() {
        try {
            PatchProvider provider = new PatchProvider();

            Set<Patch> patchList = _patchService.getPatchList(
                    provider.getAvailablePatches(ctx));

            boolean added = false;

            OutputUtil.printFile("output/index-info-header.output");

            for (Patch patch : patchList) {
                // Using |= on booleans does not short-circuit, so logIndexes runs for every patch
                // even after one returns true.
                added |= logIndexes(patch);
            }

            if (!added) {
                _log.info("# There were no indexes added by the available " +
                        "patches");
            }
        } catch (PatchingToolIsOutDatedException ptiode) {
            throw new CommandException(ptiode);
        } catch (IOException ioe) {
            _log.debug(ioe, ioe);

            throw new CommandException(ioe);
        }
    }

    /**
     * Markers look like [$COLUMN_LENGTH:300$], and a template without any is returned unchanged.
     */
    protected String applyMaxStringIndexLengthLimitation(
            String template, DBType dbType) {

        if (!template.contains("[$COLUMN_LENGTH:")) {
            return template;
        }

        int stringIndexMaxLength = getDbStringIndexMaxLenght(dbType);

        // appendReplacement drops the backslashes, so the marker becomes (255).
        String replacement = "\\(" + stringIndexMaxLength + "\\)";

        Matcher matcher = _columnLengthPattern.matcher(template);

        // With no known limit, non-Sybase databases lose every marker at once. Sybase continues
        // with an empty replacement so that over-long columns can still be flagged.
        if (stringIndexMaxLength < 0) {
            if (!dbType.equals(DBType.SYBASE)) {
                return matcher.replaceAll("");
            }

            replacement = "";
        }

        boolean remove = false;

        StringBuffer sb = new StringBuffer();

        // Example for MySQL with limit 255: [$COLUMN_LENGTH:300$] becomes (255), and
        // [$COLUMN_LENGTH:100$] is removed.
        while (matcher.find()) {
            int length = Integer.valueOf(matcher.group(1));

            // On Sybase, a column longer than 1250 marks its line for removal. Shorter ones just
            // lose the marker, since any length exceeds the -1 limit and the replacement is empty.
            if (dbType.equals(DBType.SYBASE) && length > 1250) {
                matcher.appendReplacement(sb, "%%REMOVE%%");

                remove = true;
            } else if (length > stringIndexMaxLength) {
                matcher.appendReplacement(sb, replacement);
            } else {
                matcher.appendReplacement(sb, "");
            }
        }

        matcher.appendTail(sb);

        String string = sb.toString();

        // Marked lines become empty strings rather than being dropped, so the line count stays the
        // same.
        if (dbType.equals(DBType.SYBASE) && remove) {
            String[] strings = StringUtil.split(string, "\n");

            for (int i = 0; i < strings.length; i++) {
                if (strings[i].contains("%%REMOVE%%")) {
                    strings[i] = "";
                }
            }

            return StringUtil.merge(strings, "\n");
        }

        return string;
    }

    /**
     * Only MySQL and MariaDB have a limit, 255, and -1 means no limit.
     */
    protected int getDbStringIndexMaxLenght(DBType dbType) {
        switch (dbType) {
            case MYSQL:
            case MARIADB:
                return 255;
            default:
                return -1;
        }
    }

    /**
     * Returns true only when the patch is installable and StringUtil.isNull fails for at least one
     * script; this tells execute whether anything was printed.
     */
    protected boolean logIndexes(Patch patch) throws IOException {
        if (patch.getStatus() != PatchStatus.INSTALLABLE) {
            return false;
        }

        String addIndexesSQL = _zipUtil.getFileContentInZIP(
                patch.getZipPath(), "indexes/add.indexes.sql");

        String removeIndexesSQL = _zipUtil.getFileContentInZIP(
                patch.getZipPath(), "indexes/remove.indexes.sql");

        if (StringUtil.isNull(addIndexesSQL)
                && StringUtil.isNull(removeIndexesSQL)) {

            return false;
        }

        if (!StringUtil.isNull(addIndexesSQL)) {
            _log.info("# " + patch.getName() + " index creation:");

            _logIndexChanges(addIndexesSQL);
        }

        // A blank line separates the two sections only when both exist.
        if (!StringUtil.isNull(addIndexesSQL) &&
                !StringUtil.isNull(removeIndexesSQL)) {

            _log.info("");
        }

        if (!StringUtil.isNull(removeIndexesSQL)) {
            _log.info("# " + patch.getName() + " index removal:");

            _logIndexChanges(replaceCreateWithDrop(removeIndexesSQL));
        }

        return true;
    }

    /**
     * Example: "create index IX_A on T (c);" becomes "drop index IX_A;", because the second
     * pattern cuts from " on " up to the semicolon or the end of the line.
     */
    protected String replaceCreateWithDrop(String string) {
        return string.replaceAll(
                "create ", "drop "
        ).replaceAll(
                " on [^;\n]*", ""
        );
    }

    /**
     * DB2 has no limit, so its render is the template with all markers removed. When no marker
     * exceeds 255, the two renders match and are logged once.
     */
    private void _logIndexChanges(String template) {
        String indexesMysql = applyMaxStringIndexLengthLimitation(
                template, DBType.MYSQL);

        String indexesOtherDBs = applyMaxStringIndexLengthLimitation(
                template, DBType.DB2);

        if (indexesMysql.equals(indexesOtherDBs)) {
            _log.info(indexesMysql);
        } else {
            _log.info("\n# Statements for MySQL and MariaDB:");

            _log.info(indexesMysql);

            _log.info("\n### ### ### ### ### ### ### ### ### ###");
            _log.info("# Statements for other supported database servers:");
            _log.info("### ### ### ### ### ### ### ### ### ###\n");

            _log.info(indexesOtherDBs);
        }
    }

    private static Logger _log = LogManager.getLogger(IndexInfoCommand.class);

    /**
     * Group 1 captures the digits of the column length.
     */
    private static final Pattern _columnLengthPattern = Pattern.compile(
            "\\[\\$COLUMN_LENGTH:(\\d+)\\$\\]");

    private PatchService _patchService = ServiceRegistry.getPatchService();
    private ZipUtil _zipUtil = ServiceRegistry.getZipUtilService();

    /**
     * Each constant carries its lowercase name, which getName and toString both return.
     */
    private enum DBType {
        DB2("db2"),
        HYPERSONIC("hypersonic"),
        MARIADB("mariadb"),
        MYSQL("mysql"),
        ORACLE("oracle"),
        POSTGRESQL("postgresql"),
        SQLSERVER("sqlserver"),
        SYBASE("sybase"),
        ;

        public String getName() {
            return _name;
        }

        @Override
        public String toString() {
            return _name;
        }

        private DBType(String name) {
            _name = name;
        }

        private final String _name;
    }
}
