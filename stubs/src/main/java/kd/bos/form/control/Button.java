/* Stand-in for the host platform's button control: a Control the user clicks (see Control.click). */
package kd.bos.form.control;

public class Button extends Control {
}
