package io.github.briviria.gradleconventions

import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile
import org.gradle.api.plugins.JavaPluginExtension
import org.gradle.api.provider.Provider
import org.gradle.jvm.toolchain.JavaLauncher
import org.gradle.jvm.toolchain.JavaToolchainService

internal const val CHECKSTYLE_RESOURCE_NAME = "checkstyle.xml"

internal fun Project.javaConventionsProviders(): JavaConventionsProviders {
    val mavenLocalEnabled = booleanProperty(
        project,
        "briviria.conventions.repositories.mavenLocal.enabled",
        "JAVA_CONVENTIONS_MAVEN_LOCAL_ENABLED",
        false,
    )
    val mavenCentralEnabled = booleanProperty(
        project,
        "briviria.conventions.repositories.mavenCentral.enabled",
        "JAVA_CONVENTIONS_MAVEN_CENTRAL_ENABLED",
        true,
    )
    val publishingConventionsEnabled = booleanProperty(
        project,
        "briviria.conventions.publishing.enabled",
        "JAVA_CONVENTIONS_PUBLISHING_ENABLED",
        true,
    )
    val publishingGithubPackagesEnabled = booleanProperty(
        project,
        "briviria.conventions.publishing.githubPackages.enabled",
        "JAVA_CONVENTIONS_PUBLISHING_GITHUB_PACKAGES_ENABLED",
        true,
    )
    // The lookup order is the Gradle property, then GITHUB_REPOSITORY_OWNER, then the conventions
    // variable, then the group. If all of these fail, the provider yields an empty string rather
    // than no value.
    val publishingGithubOwner = providers.provider {
        stringProperty(
            project,
            "briviria.conventions.publishing.githubOwner",
            "GITHUB_REPOSITORY_OWNER",
            "JAVA_CONVENTIONS_PUBLISHING_GITHUB_OWNER",
        ) ?: githubOwnerFromGroup(project).orEmpty()
    }
    val publishingGithubRepository = providers.provider { project.name }
    val publishingPomName = providers.provider { project.name }
    val publishingPomDescription = providers.provider {
        // A blank description such as "  " counts as missing and falls back to the project name.
        project.description?.takeIf { it.isNotBlank() } ?: project.name
    }
    val nullAwayAnnotatedPackages = providers.provider {
        val configuredBasePackage = stringProperty(
            project,
            "briviria.conventions.basePackage",
            "JAVA_CONVENTIONS_BASE_PACKAGE",
        )
        // An explicit setting is returned as given, with no scan and no check that it matches real
        // packages.
        if (configuredBasePackage != null) {
            configuredBasePackage
        } else {
            val detectedBasePackages = detectBasePackages(project)
            if (detectedBasePackages.isEmpty()) {
                // Because this runs inside the provider, the failure surfaces only when the value
                // is queried, not when the bundle is built.
                throw GradleException(
                    "Property 'briviria.conventions.basePackage' must be configured or at least one Java package " +
                        "declaration must be discoverable under src/main/java",
                )
            }
            // Several roots join without spaces, for example "a.b,c.d".
            val inferredBasePackages = detectedBasePackages.joinToString(",")
            // The value is stored only if the extra property is absent. The check skips only the
            // write and the log, and the inferred value is returned either way.
            if (!project.extensions.extraProperties.has("briviria.conventions.basePackage")) {
                project.extensions.extraProperties["briviria.conventions.basePackage"] = inferredBasePackages
                project.logger.lifecycle(
                    "Inferred 'briviria.conventions.basePackage=$inferredBasePackages' from source packages " +
                        "under src/main/java",
                )
            }
            inferredBasePackages
        }
    }
    // Both paths derive from buildDirectory through providers, so they follow later changes to the
    // build directory.
    val checkstyleConfigDir = layout.buildDirectory.dir("generated/checkstyle")
    val checkstyleConfigFile = checkstyleConfigDir.map { it.file(CHECKSTYLE_RESOURCE_NAME) }
    val javaPlugin = extensions.getByType(JavaPluginExtension::class.java)
    val javaToolchainService = extensions.getByType(JavaToolchainService::class.java)
    val toolchain = javaPlugin.toolchain
    // The language version and vendor are linked as providers rather than copied values. The
    // launcher therefore tracks later edits to the project toolchain.
    val runtimeLauncher = javaToolchainService.launcherFor {
        languageVersion.set(toolchain.languageVersion)
        vendor.set(toolchain.vendor)
    }
    return JavaConventionsProviders(
        mavenLocalEnabled = mavenLocalEnabled,
        mavenCentralEnabled = mavenCentralEnabled,
        publishingConventionsEnabled = publishingConventionsEnabled,
        publishingGithubPackagesEnabled = publishingGithubPackagesEnabled,
        publishingGithubOwner = publishingGithubOwner,
        publishingGithubRepository = publishingGithubRepository,
        publishingPomName = publishingPomName,
        publishingPomDescription = publishingPomDescription,
        nullAwayAnnotatedPackages = nullAwayAnnotatedPackages,
        checkstyleConfigDir = checkstyleConfigDir,
        checkstyleConfigFile = checkstyleConfigFile,
        runtimeLauncher = runtimeLauncher,
    )
}

/**
 * The Boolean fields are fixed at construction, while each Provider field is resolved by whoever
 * reads it.
 */
internal class JavaConventionsProviders(
    val mavenLocalEnabled: Boolean,
    val mavenCentralEnabled: Boolean,
    val publishingConventionsEnabled: Boolean,
    val publishingGithubPackagesEnabled: Boolean,
    val publishingGithubOwner: Provider<String>,
    val publishingGithubRepository: Provider<String>,
    val publishingPomName: Provider<String>,
    val publishingPomDescription: Provider<String>,
    val nullAwayAnnotatedPackages: Provider<String>,
    val checkstyleConfigDir: Provider<Directory>,
    val checkstyleConfigFile: Provider<RegularFile>,
    val runtimeLauncher: Provider<JavaLauncher>,
)

/**
 * A set Gradle property wins even if it is empty. Otherwise the environment variables are tried in
 * argument order, and null is returned when none is set.
 */
internal fun stringProperty(project: Project, name: String, vararg environmentVariables: String): String? =
    project.findProperty(name)?.toString() ?: environmentVariables.firstNotNullOfOrNull { System.getenv(it) }

/**
 * toBoolean is true only for "true", ignoring case. A set value such as "yes" or "1" gives false,
 * not the default; the default applies only when the setting is unset.
 */
internal fun booleanProperty(project: Project, name: String, environmentVariable: String, default: Boolean) =
    stringProperty(project, name, environmentVariable)?.toBoolean() ?: default

// A group such as "io.github.owner.tools" names the GitHub owner "owner".
internal fun githubOwnerFromGroup(project: Project) =
    Regex("""^io\.github\.([^.]+)""").find(project.group.toString())?.groupValues?.get(1)

// The packages declared under src/main/java, less those nested in another.
internal fun detectBasePackages(project: Project): List<String> {
    // Only the first package declaration in each file is taken, and files without one are dropped.
    // The sorted set removes duplicates.
    val packages = project.fileTree("src/main/java").matching { include("**/*.java") }
        .mapNotNull { Regex("""package\s+([\w.]+)\s*;""").find(it.readText())?.groupValues?.get(1) }.toSortedSet()
    // The trailing dot keeps sibling prefixes apart: from {a.b, a.b.c, a.bc}, the result is [a.b,
    // a.bc].
    return packages.filter { candidate -> packages.none { candidate.startsWith("$it.") } }
}
