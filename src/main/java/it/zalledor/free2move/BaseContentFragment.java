/*
 * Declares an abstract subtype of BaseActivity that adds no members.
 */
package it.zalledor.free2move;

public abstract class BaseContentFragment extends BaseActivity
{
    
}
