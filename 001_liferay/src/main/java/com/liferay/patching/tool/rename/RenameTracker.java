package com.liferay.patching.tool.rename;

import com.liferay.patching.tool.patches.model.RenamesListEntry;
import com.liferay.patching.tool.util.ArchiveVersionUtil;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

/**
 * RenameTracker tracks the name changes for a given jar based on the currently
 * running version.
 */
public class RenameTracker {
    private String _original;
    private String _newName;
    private List<RenamesListEntry> _storedRenames;
    /**
     * May be null. getCurrentName treats null and empty alike, but getCurrentNameByActual falls
     * back only on null.
     */
    private List<RenamesListEntry> _actualRenames;
    /**
     * Supply the :original name of the jar plus all of the relevant renaming
     * for the lpkg.
     *
     * @param original     String containing the jar name
     * @param newName      String containing the new name of the jar if a rename
     *                     happened
     * @param storedRenames List of renames
     */
    public RenameTracker(String original, String newName, List<RenamesListEntry> storedRenames) {
        _actualRenames = null;
        _newName = newName;
        _storedRenames = storedRenames;
        _original = original;
    }

    /**
     * Same as RenameTracker(String original, String newName, List
     * <RenamesListEntry> originalRenames) with the actualRenames addition
     */
    public RenameTracker(String original, String newName, List<RenamesListEntry> storedRenames,
                         List<RenamesListEntry> actualRenames) {
        _original = original;
        _newName = newName;
        _storedRenames = storedRenames;
        _actualRenames = actualRenames;
    }

    /**
     * Get the current name of the jar based on where Liferay has gotten to.
     *
     * @return String the full path to the jar
     */
    public String getCurrentName() {
        return getCurrentName(false);
    }

    /**
     * With no stored renames, a versioned archive keeps its original name, a new archive takes
     * newName, and anything else keeps the original. That branch always returns the bare file
     * name, whatever withLPKG says.
     */
    public String getCurrentName(boolean withLPKG) {

        if (_storedRenames.isEmpty()) {
            boolean versioned = ArchiveVersionUtil.versionedArchive(_original);
            if (versioned) {
                //Reached rename threshold
                return _withoutLPKG(_original);
            } else {
                boolean newJar = ArchiveVersionUtil.newArchive(_original);
                if (newJar) {
                    return _withoutLPKG(_newName);
                } else {
                    //Ensure that we don't contain a path;
                    return _withoutLPKG(_original);
                }
            }
        } else {
            // get the oldName of the current path based on for renames previous install
            if (_actualRenames == null || _actualRenames.isEmpty()) {
                //Regular behavior via the original name
                return _getCurrentNameByStoredRenames(withLPKG);
            } else {
                // Both lists are present, so the name is mapped through the old name shared by the
                // previous and the current install.
                return _getCurrentNameByStoredAndActualRenames(withLPKG);
            }
        }
    }

    public String getCurrentNameByActual() {
        return getCurrentNameByActual(false);
    }
    /**
     * When _actualRenames is null this returns getCurrentName() without the lpkg path, whatever
     * withLPKG says.
     */
    public String getCurrentNameByActual(boolean withLPKG) {
        if (_actualRenames == null) {
            //Default behavior default to getCurrentName()
            return getCurrentName();
        } else {
            // Matching uses contains, so _original need only be a substring of an old name. The
            // first match in list order wins.
            Optional<RenamesListEntry> old = _actualRenames.stream()
                                                           .filter((renameEntry) -> renameEntry.getOldName()
                                                                                               .contains(_original))
                                                           .findFirst();
            if (old.isPresent()) {
                String path = old.get()
                                 .getNewName();

                if (withLPKG) {
                    return path;
                } else {
                    return _withoutLPKG(path);
                }
            } else {
                //Default behavior default to original if null
                if (withLPKG) {
                    // No actual rename mentions _original, so the name is taken as unchanged.
                    return _original;
                } else {

                    return _withoutLPKG(_original);
                }
            }


        }
    }

    public String getPreviousName() {
        return getPreviousName(false);
    }

    public String getPreviousName(boolean withLPKG) {
        if (_storedRenames.isEmpty()) {
            //Default behavior default to original if null
            if (withLPKG) {
                return _original;
            } else {

                return _withoutLPKG(_original);
            }
        } else {
            //Get the oldName that got migrated to the original

            Optional<RenamesListEntry> forPreviousVersion = _storedRenames.stream()
                                                                          .filter((renameEntry) -> renameEntry.getNewName()
                                                                                                              .contains(_original))
                                                                          .findFirst();
            // A jar that no stored rename names keeps its original name.
            String path = forPreviousVersion.map(RenamesListEntry::getOldName).orElse(_original);

            if (withLPKG) {
                return path;
            } else {
                return _withoutLPKG(path);
            }
        }
    }

    /**
     * Example: with _original "x-2.jar", a stored entry "x-1.jar" -> "/a.lpkg/x-2.jar" yields the
     * old name "x-1.jar". An actual entry "/b.lpkg/x-1.jar" -> "/b.lpkg/x-3.jar" then yields
     * "x-3.jar". A jar that no stored entry names keeps _original as its old name; if no actual
     * entry matches, the stored renames alone decide the name.
     */
    private String _getCurrentNameByStoredAndActualRenames(boolean withLPKG) {
        Optional<RenamesListEntry> forPreviousVersion = _storedRenames.stream()
                                                                      .filter((renameEntry) -> renameEntry.getNewName()
                                                                                                          .contains(_original))
                                                                      .findFirst();

        //Get the oldName used in the previous version; a jar no stored rename names kept it
        String commonOld = forPreviousVersion.map(RenamesListEntry::getOldName).orElse(_original);
        //Find the path linked to that old name
        Optional<RenamesListEntry> forCurrentVersion = _actualRenames.stream()
                                                                     .filter((renameEntry) -> renameEntry.getOldName()
                                                                                                         .contains(commonOld))
                                                                     .findFirst();
        if (!forCurrentVersion.isPresent()) {
            return _getCurrentNameByStoredRenames(withLPKG);
        }
        String path = forCurrentVersion.get()
                                       .getNewName();
        return _withOrWithoutLPKG(path, withLPKG);
    }

    /**
     * Looks up _original among old names and returns the matching new name. When nothing matches,
     * it falls back to newName for a new archive or to _original otherwise.
     */
    private String _getCurrentNameByStoredRenames(boolean withLPKG) {
        //Match path :original with :oldName and retrieve path in :newName
        Optional<RenamesListEntry> foundOptional = _storedRenames.stream()
                                                                 .filter((renameEntry) -> renameEntry.getOldName()
                                                                                                     .contains(_original))
                                                                 .findFirst();

        if (foundOptional.isPresent()) {
            RenamesListEntry foundEntry = foundOptional.get();
            String foundPath = foundEntry.getNewName();
            if (withLPKG) {
                return foundPath;
            } else {
                return _withoutLPKG(foundPath);
            }
        } else {
            boolean newJar = ArchiveVersionUtil.newArchive(_original);

            String path = _original; //If no modifications exist

            if (newJar) {
                //Get the completeNewName;
                path = _newName;
            }

            return _withOrWithoutLPKG(path, withLPKG);
        }
    }

    private String _withOrWithoutLPKG(String path, boolean withLPKG) {

        if (withLPKG) {
            return path;
        } else {
            return _withoutLPKG(path);
        }
    }

    /**
     * Trims the /path/to/lpkg/ part of the found renaming migration destination that will be
     * an actually working location for the archive.
     * @param path The full path containing the filename
     * @return The just file portion of the archive
     */
    private String _withoutLPKG(String path) {
        // Example: "/osgi/app.lpkg/foo.jar" becomes "foo.jar". Only the last path element is kept.
        Path filePath = Paths.get(path);
        return filePath.getFileName()
                       .toString();
    }
}
