#!/usr/bin/env python3
# Stand-in for a portal server's installation (the bundle the tool patches): lays out a minimal
# one with the files the tool reads, and prints the profile lines that point at it.
#
#   python3 stubs/make_portal.py DIR [BUILD]      BUILD: 6120 (default) or a 7.x build (7310, 7413)
#   python3 stubs/make_portal.py DIR source       a 6120 source tree (patching.mode=source)
#
# Both: DIR/tomcat/webapps/ROOT (war.path) with WEB-INF/lib/portal-impl.jar (manifest
# Liferay-Portal-*), the global lib DIR/tomcat/lib/ext (portal-service.jar below 7000,
# portal-kernel.jar from 7000), plugins beside ROOT, DIR/server-status.sh (server.status.script).
# 7.x also: DIR/.liferay-home and DIR/osgi/{core,modules,static,portal,marketplace} with bundles.
import io
import os
import sys
import zipfile

STUBS = os.path.dirname(os.path.abspath(__file__))


def manifest(attrs):
    lines = ["Manifest-Version: 1.0"]

    for key, value in attrs.items():
        line = "%s: %s" % (key, value)

        while len(line.encode()) > 70:
            lines.append(line[:70])
            line = " " + line[70:]

        lines.append(line)

    return "\r\n".join(lines) + "\r\n\r\n"


def zip_bytes(entries):
    data = io.BytesIO()

    with zipfile.ZipFile(data, "w", zipfile.ZIP_DEFLATED) as z:
        for name, content in entries.items():
            z.writestr(name, content)

    return data.getvalue()


def jar_bytes(attrs, entries=None):
    """A jar (a zip) holding META-INF/MANIFEST.MF with attrs and the text entries."""
    return zip_bytes({"META-INF/MANIFEST.MF": manifest(attrs), **(entries or {})})


def write_jar(path, attrs, entries=None):
    write(path, jar_bytes(attrs, entries))


def bundle_bytes(bsn, version):
    return jar_bytes({"Bundle-ManifestVersion": "2", "Bundle-SymbolicName": bsn,
                      "Bundle-Version": version})


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)

    with open(path, "wb" if isinstance(data, bytes) else "w") as f:
        f.write(data)


def util_java_jar(path, version):
    """portal's WEB-INF/lib/util-java.jar, the library plugins copy (portal-dependency-jars)."""
    write_jar(path, {"Implementation-Version": version},
              {"com/liferay/util/version.txt": version + "\n"})


def source(home):
    """A portal source tree: ReleaseInfo.java (its build), PortalImpl.java, the patched JSP and
    the SQL indexes."""
    home = os.path.abspath(home)
    write(home + "/portal-service/src/com/liferay/portal/kernel/util/ReleaseInfo.java",
          "public class ReleaseInfo {\n\tprivate static final String _BUILD = \"6120\";\n}\n")
    write(home + "/portal-impl/src/com/liferay/portal/util/PortalImpl.java",
          "public class PortalImpl {\n}\n")
    write(home + "/portal-web/docroot/html/common/init.jsp", "<%-- init.jsp 6120 --%>\n")
    write(home + "/sql/indexes.sql", "create index IX_1 on User_ (companyId);\n")
    print("patching.mode=source")
    print("source.path=" + home + "/")


def main(home, build):
    home = os.path.abspath(home)
    seven = build >= 7000
    version = "%s.%s.%s" % (build // 1000, build // 100 % 10, build % 100)
    war = home + "/tomcat/webapps/ROOT"
    lib = home + "/tomcat/lib/ext"

    write_jar(war + "/WEB-INF/lib/portal-impl.jar", {
        "Liferay-Portal-Build-Number": build,
        "Liferay-Portal-Version": version,
        "Liferay-Portal-Version-Display-Name": "Portal %s GA1" % version,
        "Liferay-Portal-Fixed-Issues": "LPS-100,LPS-101",
        "Liferay-Portal-Installed-Patches": "",
    }, {
        "portal.properties": "company.default.name=Stand-in\n",
        "com/liferay/portal/tools/sql/dependencies/indexes.sql":
            "create index IX_1 on User_ (companyId);\n",
    })
    util_java_jar(war + "/WEB-INF/lib/util-java.jar", "1")
    write(war + "/html/common/init.jsp", "<%%-- init.jsp %s --%%>\n" % build)
    write(war + "/html/portal/layout.jsp", "<%%-- layout.jsp %s --%%>\n" % build)
    write_jar(lib + ("/portal-kernel.jar" if seven else "/portal-service.jar"),
              {"Implementation-Version": version})
    write_jar(lib + "/support-tomcat.jar", {"Implementation-Version": version})

    # Plugins beside ROOT: a hook (properties descriptor, custom JSP over init.jsp, a copy of
    # util-java.jar), an ext plugin (xml descriptor, changes layout.jsp) and a plain portlet.
    hook = home + "/tomcat/webapps/sample-hook"
    write(hook + "/WEB-INF/liferay-plugin-package.properties",
          "name=Sample Hook\nmodule-group-id=liferay\nmodule-incremental-version=1\n"
          "author=Stand-in\nportal-dependency-jars=util-java.jar\n")
    write(hook + "/WEB-INF/liferay-hook.xml",
          "<hook><custom-jsp-dir>/META-INF/custom_jsps</custom-jsp-dir></hook>\n")
    write(hook + "/META-INF/custom_jsps/html/common/init.jsp", "<%-- hooked init.jsp --%>\n")
    util_java_jar(hook + "/WEB-INF/lib/util-java.jar", "1")
    ext = home + "/tomcat/webapps/sample-ext"
    write(ext + "/WEB-INF/liferay-plugin-package.xml",
          "<plugin-package><name>Sample Ext</name>"
          "<module-id>liferay/sample-ext/%s.1/war</module-id>"
          "<author>Stand-in</author></plugin-package>\n" % version)
    write(ext + "/WEB-INF/ext-web/docroot/html/portal/layout.jsp", "<%-- ext layout.jsp --%>\n")
    write(home + "/tomcat/webapps/sample-portlet/WEB-INF/liferay-plugin-package.properties",
          "name=Sample Portlet\nmodule-group-id=liferay\nmodule-incremental-version=1\n"
          "author=Stand-in\n")

    if not seven:
        # The hook is deployed: the portal keeps its original JSP as init.portal.jsp.
        os.replace(war + "/html/common/init.jsp", war + "/html/common/init.portal.jsp")
        write(war + "/html/common/init.jsp", "<%-- hooked init.jsp --%>\n")
    else:
        write(home + "/.liferay-home", "")
        osgi = home + "/osgi"

        for folder, bsn in [
                ("core", "org.eclipse.osgi"), ("core", "com.liferay.portal.bootstrap"),
                ("modules", "com.liferay.configuration.admin.web"),
                ("modules", "com.liferay.frontend.taglib"),
                ("portal", "com.liferay.portal.lock.api"), ("portal", "com.liferay.portal.search"),
                ("static", "com.liferay.portal.profile")]:
            write("%s/%s/%s.jar" % (osgi, folder, bsn), bundle_bytes(bsn, "1.0.0"))

        # A marketplace suite: an .lpkg (a zip) with its properties and a bundle inside.
        write(osgi + "/marketplace/Liferay-Foundation.lpkg", zip_bytes({
            "liferay-marketplace.properties":
                "category=Foundation\ntitle=Liferay Foundation\nversion=%s\n" % version,
            "com.liferay.foundation.api-1.0.0.jar":
                bundle_bytes("com.liferay.foundation.api", "1.0.0")}))
        # The framework's cache, which modules-info skips.
        write(osgi + "/state/org.eclipse.osgi/1/bundleFile.jar", bundle_bytes("state", "1.0.0"))

    # server.status.script: runs the real check against the port the stand-in portal writes.
    write(home + "/server-status.sh", "#!/bin/bash\nexec /bin/bash '%s/server-status.sh' '%s'\n"
          % (STUBS, home + "/portal.port"))
    os.chmod(home + "/server-status.sh", 0o755)

    print("patching.mode=binary")
    print("war.path=" + war + "/")
    print("global.lib.path=" + lib + "/")

    if seven:
        print("liferay.home=" + home + "/")

    print("server.status.script=" + home + "/server-status.sh")


if __name__ == "__main__":
    if len(sys.argv) < 2:
        sys.exit("usage: make_portal.py DIR [BUILD]")

    if sys.argv[2:3] == ["source"]:
        source(sys.argv[1])
    else:
        main(sys.argv[1], int(sys.argv[2]) if len(sys.argv) > 2 else 6120)
