// Stand-in for the IntelliJ Platform class com.intellij.psi.util.PsiTreeUtil.
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PsiTreeUtil {
    /** the descendants of the element that are of the type, in text order, the element left out */
    public static <T extends PsiElement> Collection<T> findChildrenOfType(PsiElement element, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (PsiElement child : element.getChildren()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            found.addAll(findChildrenOfType(child, type));
        }
        return found;
    }
}
