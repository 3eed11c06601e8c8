#!/usr/bin/env python3
# Stand-in for the patches the portal's maker publishes: writes two unsigned patch zips for the
# stand-in installations of stubs/make_portal.py into DIR, a fix pack and a hotfix that needs it;
# both change html/common/init.jsp.
#   python3 stubs/make_patches.py DIR [BUILD [xml|json]]
# xml (default below build 7000): for the program, fixpack_documentation.xml with MD5
#   file-checksums, files under jdk6/ (binaries/ from 7000) in WAR_PATH, GLOBAL_LIB_PATH and
#   MODULES_BASE_PATH, plus properties/, indexes/, src/ and diff/, and a stand-in .sign that no
#   key verifies (the program checks it on builds other than 6012, 6110 and 6120).
# json (default from 7000): for the newer command line, fixpack_documentation.json, its .sign (a
#   stand-in signature that no key verifies), checksums.json (SHA-256), renames.json,
#   new_files.json, new_archives.json, binaries/ (portal-impl.jar's manifest naming the installed
#   patches, a jar of the marketplace .lpkg) and indexes/; the hotfix names a customer ticket.
import difflib
import hashlib
import json
import os
import re
import sys

from make_portal import bundle_bytes, jar_bytes, manifest, write, zip_bytes

# The fix pack holds the installation's own fixes too (LPS-100, LPS-101, see make_portal.py).
FIX_PACK_ISSUES = ["LPS-100", "LPS-101", "LPS-1", "LPS-2"]

PORTAL_DEPENDENCY = (
    '<plugin-dependencies><plugin-dependency name="util-java.jar" auto="false">'
    "<plugin-path>WEB-INF/lib/util-java.jar</plugin-path>"
    "<portal-path>WAR_PATH/WEB-INF/lib/util-java.jar</portal-path>"
    "</plugin-dependency></plugin-dependencies>")


def jsp(name, patch, build):
    return "<%%-- %s %s, patched by %s --%%>\n" % (name, build, patch)


def xml_patch(build, name, component, version, incremental, requirements, issues, files,
              other=None, extra=""):
    folder = "binaries" if build >= 7000 else "jdk6"
    entries = {folder + "/" + path: data for path, data in files.items()}
    entries.update(other or {})
    patched = files["WAR_PATH/html/common/init.jsp"]
    entries["src/portal-web/docroot/html/common/init.jsp"] = patched
    entries["diff/portal-web/docroot/html/common/init.jsp.diff"] = "".join(difflib.unified_diff(
        ["<%%-- init.jsp %s --%%>\n" % build], [patched],
        "a/portal-web/docroot/html/common/init.jsp", "b/portal-web/docroot/html/common/init.jsp"))
    checksums = "".join(
        '<file-checksum file="%s">%s</file-checksum>' % (
            path, hashlib.md5(data.encode() if isinstance(data, str) else data).hexdigest())
        for path, data in entries.items())
    entries["fixpack_documentation.xml"] = (
        "<patch><patching-tool-version>1</patching-tool-version>"
        "<component>%s</component><incremental>%s</incremental>"
        "<id>%s-%s</id><name>%s</name><product>%s</product><rank>%s</rank>"
        "<requirements>%s</requirements><version>%s</version><fixed-issues>%s</fixed-issues>"
        "%s%s</patch>\n" % (
            component, incremental, name, build, name, build, version, requirements, version,
            ",".join(issues), extra, checksums))
    entries["fixpack_documentation.xml.sign"] = hashlib.sha256(
        entries["fixpack_documentation.xml"].encode()).hexdigest() * 8

    return entries


def impl_manifest(build, patches, issues):
    version = "%s.%s.%s" % (build // 1000, build // 100 % 10, build % 100)

    return manifest({
        "Liferay-Portal-Build-Number": build, "Liferay-Portal-Version": version,
        "Liferay-Portal-Version-Display-Name": "Portal %s GA1" % version,
        "Liferay-Portal-Fixed-Issues": ",".join(issues),
        "Liferay-Portal-Installed-Patches": " ".join(patches)})


def jar_changes(jars):
    return [{"old_name": jar, "new_name": jar, "change_type": "modified", "added": [],
             "modified": list(jar_entries), "removed": []} for jar, jar_entries in jars.items()]


def json_patch(build, name, type, rank, requirements, issues, files, jars, lpkgs):
    patch = {"built-for": "", "id": "%s-%s" % (name, build), "name": name, "type": type,
             "product": str(build), "rank": rank, "component": "portal", "version": rank}

    if requirements:
        patch["requirements"] = requirements
        patch["customer-ticket"] = "LPP-" + rank

    entries = {"binaries/" + path: data for path, data in files.items()}
    entries["indexes/add.indexes.sql"] = "create index IX_%s on User_ (screenName);\n" % rank

    for jar, jar_entries in jars.items():
        for path, data in jar_entries.items():
            entries["binaries/%s/%s" % (jar, path)] = data

    for lpkg, lpkg_jars in lpkgs.items():
        for jar, jar_entries in lpkg_jars.items():
            for path, data in jar_entries.items():
                entries["binaries/%s/%s/%s" % (lpkg, jar, path)] = data

    # Checksums name versioned archives without their version (a-1.0.0.jar as a.jar).
    checksums = json.dumps([
        {"file": re.sub(r"-[0-9]+\.[0-9]+\.[0-9]+[^/]*jar", ".jar",
                        path.replace("binaries/", "", 1), 1),
         "checksum": hashlib.sha256(data.encode()).hexdigest()}
        for path, data in entries.items()])
    documentation = json.dumps({
        "patch": patch,
        "build": {"git-revision": "0000000", "name": name,
                  "date": "Mon, 01 Jan 2024 00:00:00 GMT"},
        "fixed-issues": issues,
        "patching-tool": {"version": "1", "incompatible-version-message": ""},
        "files": {
            "lpkg_files": [
                {"path": lpkg, "change_type": "modified", "modified_jars": jar_changes(lpkg_jars),
                 "added_files": [], "modified_files": [], "removed_files": []}
                for lpkg, lpkg_jars in lpkgs.items()],
            "jar_files": jar_changes(jars),
            "other_files": {"removed_files": [], "modified_files": list(files),
                            "added_files": []}},
        "file-checksums": {"file": "checksums.json",
                           "checksum": hashlib.sha256(checksums.encode()).hexdigest()}},
        indent=1)
    entries.update({
        "checksums.json": checksums, "renames.json": "[]", "new_files.json": "[]",
        "new_archives.json": "[]", "fixpack_documentation.json": documentation,
        "fixpack_documentation.json.sign": hashlib.sha256(documentation.encode()).hexdigest() * 8})

    return entries


def main(folder, build, format):
    fix_pack_files = {
        "WAR_PATH/html/common/init.jsp": jsp("init.jsp", "portal-1", build),
        "WAR_PATH/html/portal/layout.jsp": jsp("layout.jsp", "portal-1", build)}
    hotfix_files = {"WAR_PATH/html/common/init.jsp": jsp("init.jsp", "hotfix-2", build)}

    if format == "xml":
        fix_pack_files["WAR_PATH/WEB-INF/lib/util-java.jar"] = jar_bytes(
            {"Implementation-Version": "2"}, {"com/liferay/util/version.txt": "2\n"})
        fix_pack_files["GLOBAL_LIB_PATH/support-tomcat.jar"] = jar_bytes(
            {"Implementation-Version": "portal-1"})

        if build >= 7000:
            fix_pack_files["MODULES_BASE_PATH/modules/com.liferay.frontend.taglib.jar"] = \
                bundle_bytes("com.liferay.frontend.taglib", "1.0.1")

        fix_pack = xml_patch(
            build, "portal-1", "portal", 1, "true", "", FIX_PACK_ISSUES,
            fix_pack_files, {
                "properties/portal.properties": "company.default.name=Patched\n",
                "indexes/add.indexes.sql": "create index IX_2 on User_ (screenName);\n"},
            PORTAL_DEPENDENCY)
        hotfix = xml_patch(
            build, "hotfix-2", "hotfix", 2, "false", "portal-1", ["LPS-3"],
            hotfix_files)
    else:
        impl = "WAR_PATH/WEB-INF/lib/portal-impl.jar"
        fix_pack_id = "dxp-1-%s" % build
        jars = {"WAR_PATH/WEB-INF/lib/util-java.jar": {"com/liferay/util/version.txt": "2\n"},
                impl: {"META-INF/MANIFEST.MF": impl_manifest(build, [fix_pack_id], FIX_PACK_ISSUES)}}
        lpkgs = {"MODULES_BASE_PATH/marketplace/Liferay-Foundation.lpkg": {
            "com.liferay.foundation.api-1.0.0.jar": {"META-INF/MANIFEST.MF": manifest({
                "Bundle-ManifestVersion": "2", "Bundle-SymbolicName": "com.liferay.foundation.api",
                "Bundle-Version": "1.0.1"})}}}
        fix_pack = json_patch(
            build, "dxp-1", "fixpack", "1", None, FIX_PACK_ISSUES, fix_pack_files, jars, lpkgs)
        hotfix = json_patch(
            build, "hotfix-2", "hotfix", "2", fix_pack_id, ["LPS-3"], hotfix_files,
            {impl: {"META-INF/MANIFEST.MF": impl_manifest(
                build, [fix_pack_id, "hotfix-2-%s" % build], FIX_PACK_ISSUES + ["LPS-3"])}}, {})

    write("%s/liferay-%s-%s.zip" % (folder, "fix-pack-portal-1" if format == "xml" else "dxp-1",
                                   build), zip_bytes(fix_pack))
    write("%s/liferay-hotfix-2-%s.zip" % (folder, build), zip_bytes(hotfix))


if __name__ == "__main__":
    if len(sys.argv) < 2:
        sys.exit("usage: make_patches.py DIR [BUILD [xml|json]]")

    build = int(sys.argv[2]) if len(sys.argv) > 2 else 6120
    main(sys.argv[1], build,
         sys.argv[3] if len(sys.argv) > 3 else ("xml" if build < 7000 else "json"))
