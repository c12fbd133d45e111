/*
 * Takes the project directory as its first argument, applies the conventions plugin through
 * ProjectBuilder, then prints the repository names and compileJava's full compiler arguments.
 */
import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.testfixtures.ProjectBuilder

// Does Gradle's part: applies the plugin to the project directory given and prints what it configured.
fun main(args: Array<String>) {
    val project = ProjectBuilder.builder().withProjectDir(File(args[0])).build()
    project.pluginManager.apply("io.github.briviria.java-conventions")
    println(project.repositories.names)
    println((project.tasks.getByName("compileJava") as JavaCompile).options.allCompilerArgs)
    exitProcess(0)
}
