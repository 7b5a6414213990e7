package app.ui.dialogs;

import java.awt.Component;
import java.awt.FileDialog;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

// A file chooser for opening, saving or choosing a directory. It may be called from any thread:
// the dialog runs on the event thread and the caller gets the answer.
public class FileChooser {

    private final Component parent;
    private String title;
    private int mode;               // FileDialog.LOAD, FileDialog.SAVE, or 2 for a directory
    private String defaultName;
    private String startDir;
    private String extension;
    private boolean openMode;       // offer "all files" next to the extension filter
    private File selected;
    private String currentDir;

    public FileChooser(Component parent) {
        this.parent = parent;
    }

    public void setDialogTitle(String title) {
        this.title = title;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setDefaultName(String name) {
        defaultName = name;
    }

    public void setStartDir(String dir) {
        startDir = dir;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setOpenMode(boolean on) {
        openMode = on;
    }

    // shows the dialog; the chosen file's name, or null when cancelled
    public String getSelectedName() {
        File file = choose();
        // Only the name is returned; the directory part is dropped.
        return file == null ? null : file.getName();
    }

    // shows the dialog; the chosen file's or directory's full path, or null when cancelled
    public String getSelectedPath() {
        File file = choose();
        return file == null ? null : file.getPath();
    }

    // directory of the last chosen file (or the one last shown, after a cancel)
    public String getCurrentDir() {
        return currentDir;
    }

    /**
     * From another thread, invokeAndWait blocks the caller until the dialog is closed. The caller
     * then reads selected, which was written on the event thread.
     */
    private File choose() {
        if (SwingUtilities.isEventDispatchThread()) {
            show();
        } else {
            try {
                SwingUtilities.invokeAndWait(this::show);
            } catch (Exception e) {
                // An interrupted or failing wait counts as a cancel.
                selected = null;
            }
        }
        return selected;
    }

    private void show() {
        // startDir, when set, wins on every call. Otherwise the directory of the last dialog is
        // used. If neither is set, JFileChooser picks its default directory.
        JFileChooser chooser = new JFileChooser(startDir != null ? startDir : currentDir);
        chooser.setDialogTitle(title);
        // Directory mode ignores the extension filter.
        if (mode == 2) {
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        } else if (extension != null && extension.length() > 0) {
            // Without openMode, only the extension filter is offered.
            chooser.setAcceptAllFileFilterUsed(openMode);
            chooser.setFileFilter(new FileNameExtensionFilter("*." + extension, extension));
        }
        if (defaultName != null && defaultName.length() > 0) {
            // The default name is placed in the directory the chooser opened in.
            chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), defaultName));
        }
        // Only SAVE shows a save dialog. LOAD and directory mode both show an open dialog.
        int answer = mode == FileDialog.SAVE ? chooser.showSaveDialog(parent) : chooser.showOpenDialog(parent);
        selected = answer == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
        // After a cancel, the next dialog opens where the user last browsed to.
        currentDir = selected != null ? selected.getParent() : chooser.getCurrentDirectory().getPath();
    }
}
