/*
 * Holds the navigatedLink and linkSequence attributes of a dom4j element, each defaulting to an
 * empty string when absent, and prints them as [navigatedLink -> linkSequence].
 */
package com.cyderex.rtx.core;

import org.dom4j.Element;

final class CustomLinkPropagations {
    final String navigatedLink;
    final String linkSequence;
    
    CustomLinkPropagations( Element elem ){
        navigatedLink = elem.attributeValue( "navigatedLink", "" );
        linkSequence = elem.attributeValue( "linkSequence", "" );
    }
    
    public String toString(){
        return new StringBuffer( "[" )
            .append( navigatedLink )
            .append( " -> " )
            .append( linkSequence )
            .append( "]" )
            .toString();
    }   
}
