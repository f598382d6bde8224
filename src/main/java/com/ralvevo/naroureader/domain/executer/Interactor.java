package com.ralvevo.naroureader.domain.executer;

/**
 * Interface representing an interactor. Interactors are the classes that abstract access to the
 * internal layers of the application from the UI layer. It's also where the use case implementation
 * should be done. All the use cases should implement this interface.
 */
public interface Interactor extends Runnable {}
