package io.github.briviria.gradleconventions

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.quality.Checkstyle
import org.gradle.api.plugins.quality.CheckstyleExtension
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.api.tasks.testing.Test
import org.gradle.process.CommandLineArgumentProvider

class JavaConventionsPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        // java must come first because the later steps look up the java component, the JavaCompile
        // tasks and the annotationProcessor configuration that it creates.
        project.pluginManager.apply("java")
        project.pluginManager.apply("checkstyle")
        project.applyConventions(project.javaConventionsProviders())
    }
}

private fun Project.applyConventions(conventions: JavaConventionsProviders) = with(conventions) {
    // These flags are evaluated only at apply time, so the properties behind them must already be
    // set before the plugin is applied.
    if (mavenLocalEnabled) repositories.mavenLocal()
    if (mavenCentralEnabled) repositories.mavenCentral()
    if (publishingConventionsEnabled) {
        pluginManager.apply("maven-publish")
        extensions.configure(PublishingExtension::class.java) {
            publications.create("maven", MavenPublication::class.java) {
                from(components.getByName("java"))
                pom.name.set(publishingPomName)
                pom.description.set(publishingPomDescription)
            }
            if (publishingGithubPackagesEnabled) repositories.maven {
                name = "GitHubPackages"
                // zip joins the two providers lazily, so the URL is built only when it is read,
                // using the owner and repository values at that moment.
                setUrl(publishingGithubOwner.zip(publishingGithubRepository) { owner, repository ->
                    "https://maven.pkg.github.com/$owner/$repository"
                })
            }
        }
    }
    listOf("com.google.errorprone:error_prone_core:2.36.0", "com.uber.nullaway:nullaway:0.12.3")
        .forEach { dependencies.add("annotationProcessor", it) }
    tasks.withType(JavaCompile::class.java).configureEach {
        // Error Prone runs inside javac, which is forked with the compiler's packages opened to it.
        options.isFork = true
        options.forkOptions.jvmArgs = "api code comp file main model parser processing tree util".split(" ")
            .map { "--add-opens=jdk.compiler/com.sun.tools.javac.$it=ALL-UNNAMED" }
        // Error Prone requires both flags alongside its -Xplugin argument.
        options.compilerArgs.addAll(listOf("-XDcompilePolicy=simple", "--should-stop=ifError=FLOW"))
        // The provider delays reading the NullAway package list until the compiler arguments are
        // computed, so a failure to resolve it surfaces then rather than at apply time.
        options.compilerArgumentProviders.add(CommandLineArgumentProvider {
            listOf("-Xplugin:ErrorProne -XepOpt:NullAway:AnnotatedPackages=${nullAwayAnnotatedPackages.get()}")
        })
    }
    extensions.getByType(CheckstyleExtension::class.java).configDirectory.set(checkstyleConfigDir)
    tasks.withType(Checkstyle::class.java).configureEach {
        doFirst {
            checkstyleConfigFile.get().asFile.apply { parentFile.mkdirs() }
                .writeBytes(JavaConventionsPlugin::class.java.getResource(CHECKSTYLE_RESOURCE_NAME)!!.readBytes())
        }
    }
    // Every Test task runs on the JVM that runtimeLauncher selects.
    tasks.withType(Test::class.java).configureEach { javaLauncher.set(runtimeLauncher) }
}
