/*
 * Stand-in for AndroidAutoSize's CancelAdapt marker (no registry here serves that library): an
 * activity that implements it asks the library to leave its density alone. Without the library
 * nothing reads the marker.
 */
package me.jessyan.autosize.internal

interface CancelAdapt
