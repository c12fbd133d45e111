package io.github.briviria.gradleconventions

import kotlin.io.path.createTempDirectory
import org.gradle.api.GradleException
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class JavaConventionsPluginTest {
    private fun project(vararg properties: Pair<String, String>, packages: List<String> = emptyList()) =
        ProjectBuilder.builder().withProjectDir(createTempDirectory().toFile()).withName("demo").build().also { project ->
            project.mkdir("src/main/java")
            // Each package gets one stub file containing only its package declaration.
            packages.forEach { project.file("src/main/java/$it.java").writeText("package $it;") }
            // Properties are stored as extra properties under the briviria.conventions prefix
            // before the plugin is applied, because the flags are read at apply time.
            properties.forEach { (name, value) -> project.extensions.extraProperties["briviria.conventions.$name"] = value }
            project.pluginManager.apply("io.github.briviria.java-conventions")
        }

    private fun compilerArgs(vararg packages: String) =
        (project(packages = packages.toList()).tasks.getByName("compileJava") as JavaCompile).options.allCompilerArgs

    @Test
    fun repositories() {
        val project = project("repositories.mavenLocal.enabled" to "true", "repositories.mavenCentral.enabled" to "false")
        assertEquals(listOf("MavenLocal"), project.repositories.names.toList())
    }

    @Test
    fun publishing() {
        // The group is set after the plugin is applied and still appears in the URL, so the owner
        // is read lazily. The repository part comes from the project name, demo.
        val publishing = project().also { it.group = "io.github.octo" }.extensions.getByType(PublishingExtension::class.java)
        assertEquals("https://maven.pkg.github.com/octo/demo", (publishing.repositories.single() as MavenArtifactRepository).url.toString())
    }

    @Test
    fun nullAwayPackages() {
        // The nested package a.b.c is expected to fold into its parent a.b, giving a.b,x. With no
        // sources at all, computing the arguments throws.
        assertEquals("-Xplugin:ErrorProne -XepOpt:NullAway:AnnotatedPackages=a.b,x", compilerArgs("a.b", "a.b.c", "x").last())
        assertThrows(GradleException::class.java) { compilerArgs() }
    }

    @Test
    fun checkstyleConfig() {
        val task = project().tasks.getByName("checkstyleMain")
        task.actions.first().execute(task)
        assertEquals(javaClass.getResource(CHECKSTYLE_RESOURCE_NAME)!!.readText(), task.project.file("build/generated/checkstyle/checkstyle.xml").readText())
    }
}
