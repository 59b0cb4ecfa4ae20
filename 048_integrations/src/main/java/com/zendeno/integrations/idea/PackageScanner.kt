package com.zendeno.integrations.idea

import com.intellij.ide.projectView.impl.nodes.PackageUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.Computable
import com.intellij.psi.JavaDirectoryService
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiManager
import com.zendeno.integrations.idea.util.isKotlinPluginPresent
import com.zendeno.integrations.util.isExcludedPackage
import com.zendeno.integrations.util.toRootPackages
import org.jetbrains.kotlin.psi.KtFile

/**
 * Returns the packages in the root of the project source tree.
 */
fun getRootPackages(project: Project): List<String> {
    // PSI and project roots are read inside a read action; the set is collected there and reduced
    // to root packages before returning.
    return ApplicationManager.getApplication().runReadAction(Computable { collectSourcePackages(project) })
}

private fun collectSourcePackages(project: Project): List<String> {
    // A set, so a package found under several source roots is kept once.
    val packages = mutableSetOf<String>()

    val projectRootManager = ProjectRootManager.getInstance(project)

    // Every content source root is scanned; roots with no PSI directory are skipped.
    for (candidateDirectory in projectRootManager.contentSourceRoots) {
        val directory = PsiManager.getInstance(project).findDirectory(candidateDirectory)

        if (directory != null) {
            collectPackages(directory, packages)
        }
    }

    return packages.toRootPackages()
}

/**
 * Collects the topmost packages in a PSI directory and its subdirectories and adds them
 * to a set of packages. A package is added if it contains classes in that directory;
 * its subdirectories are then not visited.
 */
private fun collectPackages(directory: PsiDirectory, packages: MutableSet<String>) {
    // Directories without a package stop the walk here, so their subdirectories are never visited.
    val psiPackage = JavaDirectoryService.getInstance().getPackage(directory) ?: return
    if (!PackageUtil.isPackageDefault(psiPackage)) {
        // Classes of the same package in another source root do not count; only a class whose file
        // lies in this directory marks the package.
        val classInThisDir = psiPackage.classes.any { it.containingFile.containingDirectory == directory }
        if (classInThisDir) {
            addPackage(packages, psiPackage.qualifiedName)
            return
        }
    }

    // Kotlin packages of this directory are added but do not stop the descent, so deeper packages
    // are still visited.
    if (isKotlinPluginPresent) {
        collectKotlinPackages(directory, packages)
    }

    for (dir in directory.subdirectories) {
        collectPackages(dir, packages)
    }
}

/**
 * Files in the default package yield an empty name and are dropped.
 */
fun collectKotlinPackages(directory: PsiDirectory, rootPackages: MutableSet<String>) {
    // Kotlin files declare their packages themselves, so take the package name from each file.

    directory.files
        .filterIsInstance<KtFile>()
        .map { it.packageFqName.asString() }
        .filter { it.isNotEmpty() }
        .forEach { packageName -> addPackage(rootPackages, packageName) }
}

/**
 * Excluded package names are never added.
 */
private fun addPackage(set: MutableSet<String>, s: String) {
    if (!isExcludedPackage(s)) {
        set += s
    }
}
