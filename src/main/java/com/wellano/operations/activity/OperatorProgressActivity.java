/*
 * Subclass of OperatorActivity that adds nothing and inherits all its behaviour.
 */
package com.wellano.operations.activity;

public class OperatorProgressActivity extends OperatorActivity {

}
