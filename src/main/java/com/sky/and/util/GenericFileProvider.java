/*
 * Extends FileProvider and adds no members, so it behaves exactly as FileProvider does.
 */
package com.sky.and.util;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {

}
