/*
 * Base callback whose five hooks do nothing by default; subclasses override only the outcomes they
 * handle.
 */
package com.rensario.imajournalist.Models;

import java.util.List;

public abstract  class ModelCallback {
    public void notConnection(){

    }
    public void empty(){

    }
    public void serverError(){
        
    }
    public void getItems(List models){
        
    }
    
    public void updated(){
        
    }
}
