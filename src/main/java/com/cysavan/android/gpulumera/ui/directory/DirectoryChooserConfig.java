/*
 * Holds options for a directory chooser. A fluent Builder collects a new directory name, an
 * initial directory and two permission flags, and build() wraps that builder in a config whose
 * getters read its fields. A config given a null builder returns an empty string or false.
 */
package com.cysavan.android.gpulumera.ui.directory;

/**
 * The built settings are read from the builder that this instance was given.
 */
public class DirectoryChooserConfig {
    private Builder mBuilder = null;

    /**
     * Unlike new Builder(), which starts both flags as true, this entry point sets both flags to
     * false and the initial directory to empty.
     */
    public static Builder builder() {
        return new Builder()
            .initialDirectory("")
            .allowNewDirectoryNameModification(false)
            .allowReadOnlyDirectory(false);
    }

    public DirectoryChooserConfig(Builder builder) {
        this.mBuilder = builder;
    }

    public String newDirectoryName() {
        if (mBuilder == null) return "";
        // This returns null if the builder was given newDirectoryName(null), because the setter
        // stores any value as given.
        return mBuilder.mNewDirectoryName;
    }

    public String initialDirectory() {
        if (mBuilder == null) return "";
        return mBuilder.mInitialDirectory;
    }

    public boolean allowReadOnlyDirectory() {
        if (mBuilder == null) return false;
        return mBuilder.mAllowReadOnlyDirectory;
    }

    public boolean allowNewDirectoryNameModification() {
        if (mBuilder == null) return false;
        return mBuilder.mAllowNewDirectoryNameModification;
    }

    public static class Builder {
        /**
         * These fields are public and read live, so changing the builder after build() changes
         * what every config built from it returns.
         */
        public String mNewDirectoryName;
        public String mInitialDirectory;
        public boolean mAllowReadOnlyDirectory;
        public boolean mAllowNewDirectoryNameModification;

        /**
         * These defaults apply only to a builder created directly, since builder() overrides them.
         */
        public Builder() {
            this.mNewDirectoryName = "";
            this.mInitialDirectory = "";
            this.mAllowReadOnlyDirectory = true;
            this.mAllowNewDirectoryNameModification = true;
        }

        public Builder newDirectoryName(String val) {
            this.mNewDirectoryName = val;
            return this;
        }

        public Builder initialDirectory(String val) {
            this.mInitialDirectory = val;
            return this;
        }

        public Builder allowReadOnlyDirectory(boolean val) {
            this.mAllowReadOnlyDirectory = val;
            return this;
        }

        public Builder allowNewDirectoryNameModification(boolean val) {
            this.mAllowNewDirectoryNameModification = val;
            return this;
        }

        public DirectoryChooserConfig build() {
            // Each call creates a separate config object, but every one of them reads this same
            // builder.
            return new DirectoryChooserConfig(this);
        }
    }
}
