package com.jalrarel.gat.profile.cputime;

import org.eclipse.jface.viewers.ArrayContentProvider;

/**
 * Content of both CPU time tables: the process list, a thread's ISR list, or an empty array.
 */
public class CPUTimeProcessContentProvider extends ArrayContentProvider {
}
