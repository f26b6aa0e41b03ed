// Stand-in for Forge's IModInfo: a mod's version.
package net.minecraftforge.forgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

/**
 * Forge's IModInfo also gives the mod's id, display name and more, but this stub keeps only the
 * version.
 */
public interface IModInfo {
    ArtifactVersion getVersion();
}
