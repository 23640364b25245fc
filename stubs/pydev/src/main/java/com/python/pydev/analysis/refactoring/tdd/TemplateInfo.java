// Stand-in for the code model's template to apply: the template, its context and the region it replaces.
package com.python.pydev.analysis.refactoring.tdd;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContext;

public class TemplateInfo {

    public final Template fTemplate;
    public final TemplateContext fContext;
    public final IRegion fRegion;

    public TemplateInfo(Template template, TemplateContext context, IRegion region) {
        this.fTemplate = template;
        this.fContext = context;
        this.fRegion = region;
    }
}
